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
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private Button choiceAnchor;

    /**
     * JsonElement equality compares content, so two faction rows with the same fields would count
     * as one. An identity set ties each check mark to the exact row object, including drafts that
     * look alike.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int deathRulesScroll;
    private int deathRuleEditingIndex = -1;
    private int globalFactionIndex;
    private String texturePickerTarget = "";
    private String texturePickerDomain;
    private String texturePickerLocation = "";
    private String texturePickerHint = "";
    private int texturePickerCatalogPage;
    private String status = "Loading NPC basic data...";

    @Environment(EnvType.CLIENT)
    private record Choice(int value, String label, String detail) {
    }

    @Environment(EnvType.CLIENT)
    private record FlyoutRow(String label, String detail, Runnable action) {
    }

    @Environment(EnvType.CLIENT)
    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {
    }

    private JsonObject pathParent(String[] parts) {
        // Fewer than two parts gives null. The first part names a section, and the last part is
        // the leaf key, which is left for the caller to set. Missing or non-object middle parts
        // are replaced with new objects. For example, "a.b.c.d" makes sure b and c exist and
        // returns c.
        if (parts == null || parts.length < 2)
            return null;
        JsonObject current = section(parts[0]);
        for (int i = 1; i < parts.length - 1; i++) {
            JsonElement child = current.get(parts[i]);
            if (child != null && child.isJsonObject()) {
                current = child.getAsJsonObject();
            } else {
                JsonObject next = new JsonObject();
                current.add(parts[i], next);
                current = next;
            }
        }
        return current;
    }

    private int intValue(String path, int fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull())
            return fallback;
        // Numbers are read first. Text that fails getAsInt, such as " 12 ", is trimmed and parsed.
        // Arrays, objects and non-numeric text give the fallback.
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            try {
                return Integer.parseInt(element.getAsString().trim());
            } catch (RuntimeException ignoredAgain) {
                return fallback;
            }
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String formatHitboxFloat(float value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale. For
        // example, 0.6 becomes "0.60".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private boolean boolValue(String path, boolean fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull())
            return fallback;
        try {
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            // Elements that getAsBoolean rejects are read as text. Only "1", "true" and "on" (any
            // case) count as true.
            String value = value(path, Boolean.toString(fallback));
            return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
        }
    }

    private void toggle(String path) {
        // Text fields are synced before the rebuild so typed but uncommitted values are not lost.
        // A missing value reads as false, so the first toggle sets true.
        syncFields();
        setBool(path, !boolValue(path, false));
        init();
    }

    private void cycleInt(String path, int min, int max) {
        syncFields();
        // A missing value starts at min, and anything past max wraps to min. With min 0 and max 2
        // the value goes 0, 1, 2, 0.
        int next = intValue(path, min) + 1;
        if (next > max)
            next = min;
        setInt(path, next);
        init();
    }

    private String labelBool(String label, String path) {
        return basicText(label);
    }

    private String labelInt(String label, String path) {
        return basicText(label) + ": " + intValue(path, 0);
    }

    private String factionLabel() {
        JsonObject faction = section("faction");
        String name = text(faction, "name", "Unknown");
        int id = intValue("faction.id", 0);
        return "Faction: " + name + " (#" + id + ")";
    }

    private String deathFactionLabel() {
        // With no separate death target set, this defaults to the NPC's own faction.
        int id = intValue("faction.deathFactionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "#" + id);
        return "Death target: " + name;
    }

    // Builds the rule list from the single death-points setting when no list exists yet.
    private JsonArray deathRules() {
        JsonObject faction = section("faction");
        JsonElement existing = faction.get("deathRules");
        if (existing != null && existing.isJsonArray())
            return existing.getAsJsonArray();
        JsonArray rules = new JsonArray();
        // Turns the single death-points setting into one decrease rule. For example, deathPoints
        // -5 becomes op decrease with points 5. If the setting is off, an empty list is stored.
        if (boolValue("faction.deathPointsEnabled", false)) {
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", intValue("faction.deathFactionId", intValue("faction.id", 0)));
            rule.addProperty("op", "decrease");
            rule.addProperty("points", Math.abs(intValue("faction.deathPoints", 0)));
            rules.add(rule);
        }
        // Stores the new array in the section, so later calls return this same array and rule
        // edits made through it are kept.
        faction.add("deathRules", rules);
        return rules;
    }

    private JsonObject deathRule(int index) {
        JsonArray rules = deathRules();
        // An out-of-range index or a non-object entry gives a detached new object, so writes to it
        // are dropped.
        if (index >= 0 && index < rules.size() && rules.get(index).isJsonObject())
            return rules.get(index).getAsJsonObject();
        return new JsonObject();
    }

    private void openDeathRules() {
        syncFields();
        EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                this,
                NpcBasicListEditorScreen.Kind.DEATH,
                deathRules(),
                array(section("faction"), "options"),
                rows -> {
                    // The list editor hands back the whole list, which replaces the stored rules.
                    section("faction").add("deathRules", rows);
                    init();
                }));
    }

    private void addDeathRule() {
        syncFields();
        JsonObject rule = new JsonObject();
        rule.addProperty("factionId", intValue("faction.id", 0));
        rule.addProperty("op", "increase");
        rule.addProperty("points", 1);
        JsonArray rules = deathRules();
        rules.add(rule);
        deathRuleEditingIndex = rules.size() - 1;
        // Scrolls so the new last rule is in view. With 12 rules and 5 visible rows, the scroll
        // becomes 7.
        deathRulesScroll = Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight()));
        status = "On death faction rule added.";
    }

    private void deleteDeathRule(int index) {
        syncFields();
        JsonArray rules = deathRules();
        if (index >= 0 && index < rules.size()) {
            rules.remove(index);
            // Keeps the editing index on the same rule after a removal. For example, if rule 4 is
            // being edited and rule 2 is deleted, the index becomes 3.
            if (deathRuleEditingIndex == index)
                deathRuleEditingIndex = -1;
            else if (deathRuleEditingIndex > index)
                deathRuleEditingIndex--;
            deathRulesScroll = clamp(deathRulesScroll, 0,
                    Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight())));
            status = "On death faction rule deleted.";
        }
    }

    private void cycleDeathRuleOp(int index) {
        syncFields();
        JsonObject rule = deathRule(index);
        String op = deathRuleOp(rule);
        // Cycles increase, then decrease, then set, then back to increase.
        String next = "increase".equals(op) ? "decrease" : "decrease".equals(op) ? "set" : "increase";
        rule.addProperty("op", next);
    }

    private void openDeathRuleFactionFlyout(int index) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            // The lambda captures the rule's position, so it edits whatever rule is at that index
            // when run.
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                JsonObject rule = deathRule(index);
                rule.addProperty("factionId", id);
                flyout = null;
                init();
            }));
        }
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout("On Death Faction", rows, true);
    }

    private String deathRuleFactionLabel(JsonObject rule) {
        int id = intFrom(rule, "factionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "Faction " + id);
        return name + " (#" + id + ")";
    }

    private String deathRuleOp(JsonObject rule) {
        // take, remove and subtract are read as decrease. Any other value, including a missing
        // one, is read as increase.
        String op = text(rule, "op", "increase").trim().toLowerCase(Locale.ROOT);
        if ("set".equals(op))
            return "set";
        if ("decrease".equals(op) || "take".equals(op) || "remove".equals(op) || "subtract".equals(op))
            return "decrease";
        return "increase";
    }

    private String deathRuleOpLabel(JsonObject rule) {
        String op = deathRuleOp(rule);
        if ("set".equals(op))
            return "Set";
        return "decrease".equals(op) ? "Decrease" : "Increase";
    }

    private String deathRulePointsValue(int index) {
        JsonObject rule = deathRule(index);
        return text(rule, "points", "0");
    }

    private void setDeathRulePoints(int index, String value) {
        JsonObject rule = deathRule(index);
        String clean = value == null ? "" : value.trim();
        // A blank entry or a lone "-" is stored as text so a negative number can be typed in
        // steps. Any other unparsable text keeps the previous number.
        if (clean.isBlank() || "-".equals(clean))
            rule.addProperty("points", clean);
        else
            rule.addProperty("points", parseInt(clean, intFrom(rule, "points", 0)));
    }

    private JsonObject factionOption(int id) {
        JsonArray options = array(section("faction"), "options");
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            if (entry.id() == id)
                return entry.source();
        }
        return new JsonObject();
    }

    private JsonArray globalFactions() {
        JsonObject faction = section("faction");
        JsonArray global = array(faction, "globalFactions");
        if (global.size() == 0) {
            JsonArray options = array(faction, "options");
            if (options.size() > 0) {
                // Seeds the editable list from a deep copy of the options, so edits here never
                // change the options list used by the faction pickers.
                global = options.deepCopy();
                faction.add("globalFactions", global);
            }
        }
        // Stores the returned array under globalFactions every time, so rows added to it later are
        // part of the faction section.
        faction.add("globalFactions", global);
        return global;
    }

    /**
     * Returns positions in the raw array, skipping non-objects and rows marked delete.
     * globalFactionIndex indexes into this list, not into the raw array.
     */
    private List<Integer> visibleGlobalFactionIndexes() {
        JsonArray factions = globalFactions();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < factions.size(); i++) {
            JsonElement element = factions.get(i);
            if (element == null || !element.isJsonObject())
                continue;
            if (!boolFrom(element.getAsJsonObject(), "delete", false))
                indexes.add(i);
        }
        return indexes;
    }

    private void syncGlobalFactionIndex() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        // An empty list clamps the index to 0.
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, indexes.size() - 1));
    }

    private JsonObject selectedGlobalFaction() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        if (indexes.isEmpty())
            return null;
        globalFactionIndex = clamp(globalFactionIndex, 0, indexes.size() - 1);
        JsonElement element = globalFactions().get(indexes.get(globalFactionIndex));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private void addGlobalFactionDraft() {
        syncFields();
        JsonArray factions = globalFactions();
        // Tries new_faction_1, new_faction_2 and so on. The case-insensitive check also counts
        // rows marked for delete.
        int next = 1;
        String name;
        do {
            name = "new_faction_" + next++;
        } while (globalFactionNameExists(name));
        JsonObject entry = new JsonObject();
        // An id of -1 marks an unsaved draft. Deleting a draft removes the row outright, while
        // saved rows only get a delete mark.
        entry.addProperty("id", -1);
        entry.addProperty("name", name);
        entry.addProperty("color", 0xFFFFFF);
        entry.addProperty("defaultPoints", 0);
        entry.addProperty("neutralPoints", 0);
        entry.addProperty("friendlyPoints", 0);
        entry.addProperty("hidden", false);
        entry.addProperty("attackedByMobs", false);
        entry.add("hostileIds", new JsonArray());
        factions.add(entry);
        // Selects the new draft, which is always the last visible row.
        globalFactionIndex = visibleGlobalFactionIndexes().size() - 1;
        status = "New global faction draft added. Save applies it to CustomNPCs.";
        init();
    }

    private boolean globalFactionNameExists(String name) {
        for (JsonElement element : globalFactions()) {
            if (element != null && element.isJsonObject()
                    && name.equalsIgnoreCase(text(element.getAsJsonObject(), "name", "")))
                return true;
        }
        return false;
    }

    private void deleteCheckedGlobalFactions() {
        syncFields();
        JsonArray factions = globalFactions();
        // Walks backwards so that removing row i does not shift the rows still to be checked.
        for (int i = factions.size() - 1; i >= 0; i--) {
            if (checkedGlobalFactions.contains(factions.get(i))) {
                JsonObject row = factions.get(i).getAsJsonObject();
                if (intFrom(row, "id", -1) < 0)
                    factions.remove(i);
                else
                    row.addProperty("delete", true);
            }
        }
        checkedGlobalFactions.clear();
        syncGlobalFactionIndex();
        init();
    }

    private void deleteSelectedGlobalFaction() {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null)
            return;
        int id = intFrom(selected, "id", -1);
        if (id < 0) {
            JsonArray factions = globalFactions();
            List<Integer> indexes = visibleGlobalFactionIndexes();
            if (!indexes.isEmpty())
                factions.remove(indexes.get(globalFactionIndex).intValue());
        } else {
            selected.addProperty("delete", true);
        }
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, visibleGlobalFactionIndexes().size() - 1));
        status = "Global faction delete marked. Save applies it to CustomNPCs.";
        init();
    }

    private void toggleGlobalFactionBool(String key) {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null)
            return;
        selected.addProperty(key, !boolFrom(selected, key, false));
        init();
    }

    private void syncGlobalFactionField(String key, String raw) {
        JsonObject selected = selectedGlobalFaction();
        if (selected == null)
            return;
        // Keys carry the "globalFaction." prefix; for example, "globalFaction.color" becomes
        // "color". Unknown fields are ignored.
        String field = key.substring("globalFaction.".length());
        if ("name".equals(field))
            selected.addProperty("name", raw == null ? "" : raw.trim());
        else if ("color".equals(field))
            selected.addProperty("color", parseColor(raw, intFrom(selected, "color", 0xFFFFFF)));
        else if ("defaultPoints".equals(field) || "neutralPoints".equals(field) || "friendlyPoints".equals(field))
            selected.addProperty(field, parseInt(raw, intFrom(selected, field, 0)));
        else if ("hostileIds".equals(field)) {
            JsonArray ids = new JsonArray();
            // Splits on commas and whitespace, so "3, 7 9" gives [3, 7, 9]. Blank pieces are
            // skipped and unparsable pieces become 0.
            String[] parts = (raw == null ? "" : raw).split("[,\\s]+");
            for (String part : parts) {
                if (!part.isBlank())
                    ids.add(parseInt(part, 0));
            }
            selected.add("hostileIds", ids);
        }
    }

    private String hostileIdsText(JsonObject selected) {
        JsonArray ids = array(selected, "hostileIds");
        List<String> values = new ArrayList<>();
        // Entries that are not integers are left out of the displayed text.
        for (JsonElement element : ids) {
            try {
                values.add(Integer.toString(element.getAsInt()));
            } catch (RuntimeException ignored) {
            }
        }
        return String.join(", ", values);
    }

    private void openTextureModeFlyout() {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        rows.add(new FlyoutRow("Texture", "CustomNPCs texture/resource path",
                () -> setStringChoice("display.textureMode", "texture")));
        rows.add(new FlyoutRow("URL", "Skin URL",
                () -> setStringChoice("display.textureMode", "url")));
        rows.add(new FlyoutRow("Player Skin", "Minecraft player skin name",
                () -> setStringChoice("display.textureMode", "player")));
        openFlyout("Texture Type", rows, false);
    }

    private void openTextureSelector(String title, String path, String pathHint) {
        syncFields();
        texturePickerTarget = path;
        texturePickerDomain = null;
        texturePickerLocation = "";
        texturePickerHint = normalizeTextureHint(pathHint);
        texturePickerCatalogPage = 0;
        String current = value(path, "");
        // Opens at the domain and parent folder of the current value when it parses as a resource
        // location.
        ResourceLocation currentId = parseResourceLocation(current);
        if (currentId != null) {
            texturePickerDomain = resourceNamespace(currentId);
            texturePickerLocation = parentLocation(resourcePath(currentId));
        }
        openTexturePickerFlyout(title);
    }

    private void openTexturePickerFlyout(String title) {
        List<FlyoutRow> rows = new ArrayList<>();
        String current = value(texturePickerTarget, "");
        // Requests the server catalog in pages of 20, starting at page times 20.
        DrmTextureAssetCache.CatalogPage serverPage = DrmTextureAssetCache.catalogPage("", texturePickerCatalogPage * 20, 20);
        List<ResourceLocation> textures = customNpcTextureAssets(serverPage);
        if (texturePickerDomain == null || texturePickerDomain.isBlank()) {
            Set<String> domains = new LinkedHashSet<>();
            for (ResourceLocation texture : textures)
                domains.add(resourceNamespace(texture));
            for (String domain : domains) {
                rows.add(new FlyoutRow("\u25b8  " + domain, modelText("texture_picker.domain", "Resource domain"), () -> {
                    texturePickerDomain = domain;
                    // Jumps straight to the hinted folder when some texture in the chosen domain
                    // starts with it.
                    texturePickerLocation = hasTexturePrefix(textures, domain, texturePickerHint)
                            ? texturePickerHint : "";
                    openTexturePickerFlyout(title);
                }));
            }
        } else {
            String parentScope = texturePickerLocation.isBlank() ? modelText("texture_picker.domains", "Resource domains")
                    : texturePickerDomain + ":" + parentLocation(texturePickerLocation.substring(0, texturePickerLocation.length() - 1));
            rows.add(new FlyoutRow("\u2191  " + modelText("texture_picker.parent", "Parent folder"), parentScope, () -> {
                if (texturePickerLocation.isBlank())
                    texturePickerDomain = null;
                else
                    texturePickerLocation = parentLocation(texturePickerLocation.substring(0, texturePickerLocation.length() - 1));
                openTexturePickerFlyout(title);
            }));
            if (!current.isBlank())
                rows.add(new FlyoutRow("\u2713  " + modelText("texture_picker.selected", "Selected texture"), current,
                        () -> chooseTextureValue(title, texturePickerTarget, current)));
            Set<String> folders = new LinkedHashSet<>();
            Set<String> files = new LinkedHashSet<>();
            for (ResourceLocation texture : textures) {
                if (!texturePickerDomain.equals(resourceNamespace(texture)))
                    continue;
                String resourcePath = resourcePath(texture);
                if (!resourcePath.startsWith(texturePickerLocation))
                    continue;
                // The text before the first slash after the current folder becomes a subfolder
                // row, and anything without a slash is a file. For example, at "textures/",
                // "textures/entity/a.png" lists folder "entity".
                String remainder = resourcePath.substring(texturePickerLocation.length());
                int slash = remainder.indexOf('/');
                if (slash >= 0)
                    folders.add(remainder.substring(0, slash));
                else
                    files.add(remainder);
            }
            for (String folder : folders) {
                rows.add(new FlyoutRow("\u25b8  " + folder, modelText("texture_picker.folder", "Folder"), () -> {
                    texturePickerLocation = texturePickerLocation + folder + "/";
                    openTexturePickerFlyout(title);
                }));
            }
            for (String file : files) {
                String id = texturePickerDomain + ":" + texturePickerLocation + file;
                rows.add(new FlyoutRow(file, id, () -> chooseTextureValue(title, texturePickerTarget, id)));
            }
        }
        // Ceiling division with at least one page. A total of 0 gives 1 page, and 41 gives 3.
        int serverPages = Math.max(1, (serverPage.total() + 20 - 1) / 20);
        if (serverPage.loading()) {
            // Choosing the loading row reopens the picker to fetch the page again.
            rows.add(new FlyoutRow(modelText("texture_picker.loading", "Loading server texture page"),
                    (texturePickerCatalogPage + 1) + " / " + serverPages, () -> openTexturePickerFlyout(title)));
        } else {
            if (texturePickerCatalogPage > 0)
                rows.add(new FlyoutRow(modelText("texture_picker.previous_page", "Previous server page"),
                        texturePickerCatalogPage + " / " + serverPages, () -> {
                            texturePickerCatalogPage--;
                            openTexturePickerFlyout(title);
                        }));
            if (texturePickerCatalogPage + 1 < serverPages)
                rows.add(new FlyoutRow(modelText("texture_picker.next_page", "Next server page"),
                        (texturePickerCatalogPage + 2) + " / " + serverPages, () -> {
                            texturePickerCatalogPage++;
                            openTexturePickerFlyout(title);
                        }));
        }
        // No rows, or exactly one row while a texture is already set, counts as nothing to pick.
        if (rows.isEmpty() || rows.size() == (current.isBlank() ? 0 : 1)) {
            status = modelText("texture_picker_empty", "No PNG textures found under DRM assets or loaded resources.");
            return;
        }
        openFlyout(title, rows, true);
    }

    private void openFactionFlyout(String title, String idPath, String namePath) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                setInt(idPath, id);
                // A null namePath sets only the faction id.
                if (namePath != null)
                    set(namePath, name);
                flyout = null;
                init();
            }));
        }
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout(title, rows, false);
    }

    private void openChoiceFlyout(String title, String path, Choice[] choices) {
        syncFields();
        if (choiceAnchor != null) {
            // With an anchor button, an inline dropdown is used instead of the flyout. Option
            // values are the choice values as text.
            java.util.List<EditorInlineDropdown.Option> options = java.util.Arrays.stream(choices)
                    .map(choice -> new EditorInlineDropdown.Option(Integer.toString(choice.value), basicText(choice.label)))
                    .toList();
            EditorDropdownLayer.open(this, font, choiceAnchor, options, Integer.toString(intValue(path, 0)),
                    editorWidth(), editorHeight(), renderScale(), value -> {
                        setInt(path, Integer.parseInt(value));
                        init();
                    });
            return;
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (Choice choice : choices) {
            rows.add(new FlyoutRow(choice.label, choice.detail, () -> {
                setInt(path, choice.value);
                flyout = null;
                init();
            }));
        }
        openFlyout(title, rows, false);
    }

    private void openFlyout(String title, List<FlyoutRow> rows, boolean searchable) {
        // Searchable lists always use the flyout panel. Dropdown option values here are row
        // positions, which map back to each row's action.
        if (!searchable && choiceAnchor != null && !rows.isEmpty()) {
            java.util.ArrayList<EditorInlineDropdown.Option> options = new java.util.ArrayList<>();
            for (int i = 0; i < rows.size(); i++)
                options.add(new EditorInlineDropdown.Option(Integer.toString(i), rows.get(i).label));
            EditorDropdownLayer.open(this, font, choiceAnchor, options, "",
                    editorWidth(), editorHeight(), renderScale(), value ->
                            rows.get(Integer.parseInt(value)).action.run());
            return;
        }
        // A new flyout always opens scrolled to the top with an empty, unfocused search.
        flyout = new Flyout(title, rows, searchable);
        flyoutScroll = 0;
        flyoutSearch = "";
        flyoutSearchFocused = false;
        flyoutScrollbarDragging = false;
    }

}
