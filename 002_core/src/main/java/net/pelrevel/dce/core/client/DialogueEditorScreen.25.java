package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueActionPanel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final DialogueDocument draft;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private String selectFlyoutKey;
    private String selectFlyoutSearch;
    private static final String[] LOGIC_MODES = new String[]{"and", "or"};
    private static final String[] LINK_MODES = new String[]{"internal"};
    private static final String[] ACTION_TAG_OPS = new String[]{"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = new String[]{"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = new String[]{"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = new String[]{"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = new String[]{"once", "loop", "hold_last"};
    private static final String[] MONEY_OPS = new String[]{"add", "remove", "set"};
    private static final String[] GUI_SOURCES = new String[]{"default", "custom"};
    private static final String[] CHOICE_FX_TYPES = new String[]{"image", "entity", "item", "sound"};
    /**
     * These are static, so the sound caches are shared by every editor instance. soundNamespaces
     * relies on reference identity with cachedSoundAssetIds.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];

    private String normalizeActionType(String type) {
        return DialogueActionPanel.normalizeType(type);
    }

    private String[] actionTypeValues() {
        return DialogueActionPanel.typeValues(this.ftbCompatibilityEnabled(), this.geckoCompatibilityEnabled());
    }

    private String[] routeActionTypeValues() {
        return DialogueActionPanel.routeTypeValues(this.ftbCompatibilityEnabled(), this.geckoCompatibilityEnabled());
    }

    /**
     * With FTB compatibility on, the array is returned unchanged, nulls included. With it off,
     * nulls and every value starting with "ftb" are dropped.
     */
    private String[] filterFtbValues(String[] values) {
        return this.ftbCompatibilityEnabled() ? values : java.util.Arrays.stream(values)
            .filter(value -> value != null && !value.startsWith("ftb"))
            .toArray(String[]::new);
    }

    /**
     * Condition key selects count as item pickers only when their condition type normalizes to
     * "item". The three fixed keys always do.
     */
    private boolean isSharedItemSelectKey(String key) {
        if (java.util.Set.of("route.itemId", "action.itemId", "choiceFx.itemId").contains(key)) {
            return true;
        }
        return key.endsWith("Cond.key")
            && "item".equals(this.normalizeConditionType(DialogueDocument.string(this.selectObject(key), "type", "")));
    }

    /**
     * Each key maps to the values offered in the select flyout. goto targets list only nodes of
     * the current set. Unknown keys give addon JSON ids when they are addon keys, else an empty
     * array.
     */
    private String[] selectValues(String key) {
        return switch (key) {
            case "route.mode", "choice.conditionMode" -> LOGIC_MODES;
            case "route.actionType" -> this.routeActionTypeValues();
            case "route.linkMode", "action.linkMode" -> LINK_MODES;
            case "route.goto" -> this.nodeNamesInSet(this.currentSetName()).toArray(String[]::new);
            case "route.shop" -> this.shopIds(key);
            case "route.teleporter" -> this.teleporterIds(key);
            case "route.itemId" -> this.itemIds();
            case "route.itemOp" -> ACTION_ITEM_OPS;
            case "route.factionOp" -> ACTION_FACTION_OPS;
            case "route.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "route.advancement" -> EditorValueProvider.advancementIds();
            case "route.op" -> ACTION_TAG_OPS;
            case "route.quest" -> this.ftbQuestIds();
            case "route.playback" -> ACTION_GECKO_PLAYBACK;
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> this.conditionTypeValues();
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> opsForConditionType(this.selectObject(key));
            case "nodeCond.scope", "routeCond.scope", "choiceCond.scope" -> DialogueConditionPanel.scopeValues("cnpc_stored_data");
            case "nodeCond.valueType", "routeCond.valueType", "choiceCond.valueType" -> DialogueConditionPanel.valueTypeValues("cnpc_stored_data");
            case "nodeCond.key", "routeCond.key", "choiceCond.key" -> this.conditionKeyValues(this.selectObject(key));
            case "action.quest" -> this.ftbQuestIds();
            case "action.type" -> this.actionTypeValues();
            case "action.value" -> this.nodeNamesInSet(this.currentSetName()).toArray(String[]::new);
            case "action.shop" -> this.shopIds(key);
            case "action.teleporter" -> this.teleporterIds(key);
            case "action.itemId" -> this.itemIds();
            case "action.itemOp" -> ACTION_ITEM_OPS;
            case "action.factionOp" -> ACTION_FACTION_OPS;
            case "action.advancementOp" -> ACTION_ADVANCEMENT_OPS;
            case "action.advancement" -> EditorValueProvider.advancementIds();
            case "action.op" -> ACTION_TAG_OPS;
            case "action.playback" -> ACTION_GECKO_PLAYBACK;
            case "action.moneyOp" -> MONEY_OPS;
            case "guiSource" -> GUI_SOURCES;
            case "choiceFx.editorType" -> CHOICE_FX_TYPES;
            case "choiceFx.itemId" -> this.itemIds();
            case "textSound.id", "choiceSound.soundId" -> this.soundAssetIds();
            default -> this.isAddonJsonSelectKey(key) ? this.addonServerJsonIds(key) : new String[0];
        };
    }

    private String selectSoundNamespaceFilter = "";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private String soundFilterQuery = "";
    private Set<String> soundFilterNamespaces = Set.of();
    private String[] soundFilterSource;
    private String[] soundFilterResult;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    /**
     * Filters the open select list by the search text and, for sound keys, by the chosen
     * namespaces. FTB quest keys take their own path and are never cached. For a sound key with an
     * empty namespace selection, every value is dropped.
     */
    private String[] filteredSelectValues(String[] values) {
        String query = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSearch", this.selectFlyoutSearch), "").trim().toLowerCase(java.util.Locale.ROOT);
        // Sound lists are large, so the last filtered result is reused while inputs are unchanged.
        if (this.isSoundSelectKey(this.selectFlyoutKey) && values == this.soundFilterSource && query.equals(this.soundFilterQuery) && this.selectedSoundNamespaces.equals(this.soundFilterNamespaces)) {
            return this.soundFilterResult;
        }
        java.util.Set<String> namespaces = this.isSoundSelectKey(this.selectFlyoutKey) ? new LinkedHashSet<>(this.soundNamespaces(values)) : Set.of();
        if (this.isFtbQuestSelectKey(this.selectFlyoutKey)) {
            return this.filteredFtbQuestValues(values, query);
        }
        // A blank query with every namespace selected returns the input array itself, and this
        // path skips the cache.
        if (query.isBlank() && (namespaces.isEmpty() || this.selectedSoundNamespaces.containsAll(namespaces))) {
            return values;
        }
        java.util.List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null || !(namespaces.isEmpty() || this.selectedSoundNamespaces.contains(this.soundNamespace(value))) || !(query.isBlank() || this.selectSearchText(value).contains(query))) continue;
            out.add(value);
        }
        String[] result = out.toArray(String[]::new);
        if (this.isSoundSelectKey(this.selectFlyoutKey)) {
            this.soundFilterSource = values;
            this.soundFilterQuery = query;
            // This snapshots the selection, because selectedSoundNamespaces is mutated in place by
            // the toggles. Storing the live set would make the cache key change along with it and
            // hide real changes.
            this.soundFilterNamespaces = Set.copyOf(this.selectedSoundNamespaces);
            this.soundFilterResult = result;
        }
        return result;
    }

    private String[] filteredFtbQuestValues(String[] values, String query) {
        if (query == null || query.isBlank()) {
            return values;
        }
        java.util.List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) continue;
            String raw = value.toLowerCase(java.util.Locale.ROOT);
            if (!raw.contains(query) && !this.ftbQuestTitle(value).toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
            out.add(value);
            // Matches are capped at 160. A blank query returns the full, uncapped list.
            if (out.size() >= 160) break;
        }
        return out.toArray(String[]::new);
    }

    /**
     * For quest and action-type lists, the search matches both the raw id and its shown label. For
     * example, a query can hit a translated action name.
     */
    private String selectSearchText(String value) {
        String raw = value == null ? "" : value;
        if (this.isFtbQuestSelectKey(this.selectFlyoutKey) || this.isActionTypeSelectKey(this.selectFlyoutKey)) {
            return (raw + " " + this.displaySelectValue(this.selectFlyoutKey, raw)).toLowerCase(java.util.Locale.ROOT);
        }
        return raw.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Quest ids show their quest title, and playback modes show translated "playback.<mode>" text.
     * Action types show the registry label, or the raw id if unregistered or blank.
     */
    private String displaySelectValue(String key, String value) {
        String raw = value == null ? "" : value;
        if (this.isFtbQuestSelectKey(key)) {
            return this.ftbQuestTitle(raw);
        }
        if ("route.playback".equals(key) || "action.playback".equals(key)) {
            return this.tr("playback." + raw, raw);
        }
        if (this.isActionTypeSelectKey(key)) {
            return DialogueActionRegistry.find(raw)
                .map(type -> DochiGameEditorText.translateIfKey(type.label()))
                .filter(label -> !label.isBlank())
                .orElse(raw);
        }
        return raw;
    }

    private boolean isActionTypeSelectKey(String key) {
        return "route.actionType".equals(key) || "action.type".equals(key);
    }

    /**
     * Shows "label - description", or the label alone when the description is blank. An
     * unregistered type shows its raw name, and null shows "".
     */
    private String addonActionHelp(String type) {
        return DialogueActionRegistry.find(type)
            .map(descriptor -> {
                String label = DochiGameEditorText.translateIfKey(descriptor.label());
                String description = DochiGameEditorText.translateIfKey(descriptor.description());
                return description.isBlank() ? label : label + " - " + description;
            })
            .orElse(type == null ? "" : type);
    }

    /**
     * This has a side effect. A stored filter whose namespace is absent from values is cleared, so
     * later reads see "".
     */
    private String validSoundNamespaceFilter(String[] values) {
        if (this.selectSoundNamespaceFilter == null || this.selectSoundNamespaceFilter.isBlank()) {
            return "";
        }
        List<String> namespaces = this.soundNamespaces(values);
        for (String namespace : namespaces) {
            if (!this.selectSoundNamespaceFilter.equals(namespace)) continue;
            return this.selectSoundNamespaceFilter;
        }
        this.selectSoundNamespaceFilter = "";
        return "";
    }

    /**
     * Shows "All" when there are no namespaces or all are selected. Otherwise it shows selection
     * size over namespace count, e.g. 2/5. The numerator counts the whole selection set, including
     * namespaces not in values.
     */
    private String soundNamespaceFilterLabel(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        if (namespaces.isEmpty() || this.selectedSoundNamespaces.containsAll(namespaces)) {
            return this.tr("sound_filter.all", "All");
        }
        return this.selectedSoundNamespaces.size() + "/" + namespaces.size();
    }

    /**
     * An empty namespace list never counts as all selected, so toggling all on it just clears the
     * selection.
     */
    private boolean allSoundNamespacesSelected(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        return !namespaces.isEmpty() && this.selectedSoundNamespaces.containsAll(namespaces);
    }

    /**
     * If everything is selected, this deselects all. Otherwise it replaces the selection with
     * exactly the current namespaces, which drops entries not in values.
     */
    private void toggleAllSoundNamespaces(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        if (this.allSoundNamespacesSelected(values)) {
            this.selectedSoundNamespaces.clear();
        } else {
            this.selectedSoundNamespaces.clear();
            this.selectedSoundNamespaces.addAll(namespaces);
        }
    }

    private void toggleSoundNamespace(String namespace) {
        String clean = namespace == null ? "" : namespace.trim();
        if (clean.isBlank()) {
            return;
        }
        // Set.add returns false when already present, so a second toggle of the same namespace
        // removes it. Blank names are ignored.
        if (!this.selectedSoundNamespaces.add(clean)) {
            this.selectedSoundNamespaces.remove(clean);
        }
    }

    /**
     * Cycles "" -> first -> ... -> last -> "". For [minecraft, foo]: "" -> minecraft -> foo -> "".
     * A value no longer in the list resets to "".
     */
    private void cycleSoundNamespaceFilter(String[] values) {
        List<String> namespaces = this.soundNamespaces(values);
        if (namespaces.isEmpty()) {
            this.selectSoundNamespaceFilter = "";
            return;
        }
        if (this.selectSoundNamespaceFilter == null || this.selectSoundNamespaceFilter.isBlank()) {
            this.selectSoundNamespaceFilter = namespaces.get(0);
            return;
        }
        int index = namespaces.indexOf(this.selectSoundNamespaceFilter);
        this.selectSoundNamespaceFilter = index < 0 || index + 1 >= namespaces.size() ? "" : namespaces.get(index + 1);
    }

    /**
     * This reuses the static namespace cache only when handed the cached sound id array itself and
     * that cache is non-empty. That path returns an immutable list. Otherwise namespaces are
     * deduplicated in first-seen order into a mutable list.
     */
    private List<String> soundNamespaces(String[] values) {
        if (values == cachedSoundAssetIds && cachedSoundNamespaces.length > 0) {
            return java.util.List.of(cachedSoundNamespaces);
        }
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = this.soundNamespace(value);
            if (namespace.isBlank()) continue;
            namespaces.add(namespace);
        }
        return new ArrayList<>(namespaces);
    }

    private String[] soundNamespaceArray(String[] values) {
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        for (String value : values) {
            String namespace = this.soundNamespace(value);
            if (!namespace.isBlank()) {
                namespaces.add(namespace);
            }
        }
        return namespaces.toArray(String[]::new);
    }

    /**
     * A leading colon, as in ":step" (split 0), also maps to "minecraft". "foo:bar" gives "foo".
     */
    private String soundNamespace(String value) {
        if (value == null) {
            return "";
        }
        // 58 is ':'; ids without a namespace belong to "minecraft".
        int split = value.indexOf(58);
        return split <= 0 ? "minecraft" : value.substring(0, split).trim();
    }

    private void syncSelectSearchField() {
        this.selectFlyoutSearch = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSearch", this.selectFlyoutSearch), "").trim();
    }

    /**
     * Blank or missing field text falls back to "1" for both volume and pitch.
     */
    private void syncSelectSoundFields() {
        this.selectSoundVolume = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSoundVolume", this.selectSoundVolume), "1").trim();
        this.selectSoundPitch = DialogueEditorScreen.firstNonBlank(this.fieldOr("selectSoundPitch", this.selectSoundPitch), "1").trim();
    }

    /**
     * Text sounds store volume under "vol" and choice sounds under "volume". This must stay in
     * step with applySelectSoundFields.
     */
    private String soundVolumeForSelect(String key) {
        JsonObject sound = this.selectObject(key);
        if (sound == null) {
            return "1";
        }
        return "textSound.id".equals(key) ? DialogueDocument.string(sound, "vol", "1") : DialogueDocument.string(sound, "volume", "1");
    }

    private String soundPitchForSelect(String key) {
        JsonObject sound = this.selectObject(key);
        return sound == null ? "1" : DialogueDocument.string(sound, "pitch", "1");
    }

    /**
     * Writes the flyout volume and pitch back to the target sound, with blank fields written as
     * "1". This does nothing when no sound object is selected.
     */
    private void applySelectSoundFields(String key) {
        JsonObject sound = this.selectObject(key);
        if (sound == null) {
            return;
        }
        if ("textSound.id".equals(key)) {
            this.putNumberOrString(sound, "vol", DialogueEditorScreen.firstNonBlank(this.selectSoundVolume, "1"));
        } else {
            this.putNumberOrString(sound, "volume", DialogueEditorScreen.firstNonBlank(this.selectSoundVolume, "1"));
        }
        this.putNumberOrString(sound, "pitch", DialogueEditorScreen.firstNonBlank(this.selectSoundPitch, "1"));
    }

    private boolean isWideSelectKey(String key) {
        return this.isSoundSelectKey(key) || this.isItemSelectKey(key) || this.isFtbQuestSelectKey(key) || this.isAddonJsonSelectKey(key);
    }

    private boolean isItemSelectKey(String key) {
        return "choiceFx.itemId".equals(key) || "action.itemId".equals(key) || "route.itemId".equals(key);
    }

    /**
     * Condition key selects always count as quest selects here, whatever the condition type.
     */
    private boolean isFtbQuestSelectKey(String key) {
        return "nodeCond.key".equals(key) || "routeCond.key".equals(key) || "choiceCond.key".equals(key) || "route.quest".equals(key) || "action.quest".equals(key);
    }

    private String selectTitle(String key) {
        return switch (key) {
            case "route.mode" -> "route mode";
            case "route.actionType" -> "route action";
            case "route.linkMode", "action.linkMode" -> "link mode";
            case "route.goto" -> "route target";
            case "route.shop", "action.shop" -> "shop JSON";
            case "route.itemId", "action.itemId" -> "item asset";
            case "route.itemOp", "action.itemOp" -> "item op";
            case "route.factionOp", "action.factionOp" -> "faction op";
            case "route.advancementOp", "action.advancementOp" -> "advancement op";
            case "route.op", "action.op" -> "action op";
            case "route.playback", "action.playback" -> this.tr("gecko_playback", "playback");
            case "route.quest" -> "FTB quest";
            case "choice.conditionMode" -> "choice condition mode";
            case "nodeCond.type", "routeCond.type", "choiceCond.type" -> "condition type";
            case "nodeCond.op", "routeCond.op", "choiceCond.op" -> "condition op";
            case "nodeCond.key", "routeCond.key", "choiceCond.key", "action.quest" -> "FTB quest";
            case "action.type" -> this.tr("action_type", "Action type");
            case "action.value" -> "goto node";
            case "action.moneyOp" -> "money op";
            case "guiSource" -> "GUI type";
            case "choiceFx.editorType" -> "choice FX type";
            case "choiceFx.itemId" -> "item asset";
            case "textSound.id", "choiceSound.soundId" -> "sound asset";
            default -> {
                DialogueActionJsonPicker picker = this.addonJsonPicker(key);
                yield picker == null ? key : DochiGameEditorText.translateIfKey(picker.label());
            }
        };
    }

    /**
     * The result is empty when the key has no target object.
     */
    private String currentSelectValue(String key) {
        JsonObject object = this.selectObject(key);
        if (object == null) {
            return "";
        }
        return DialogueDocument.string(object, this.selectProperty(key), this.selectFallback(key));
    }

    /**
     * Resolves which JSON object a select key edits. The result is null when the owning route,
     * choice, condition or FX is not selected, and for any key not listed.
     */
    private JsonObject selectObject(String key) {
        return switch (key) {
            case "route.mode", "route.actionType", "route.linkMode", "route.goto", "route.shop", "route.op", "route.moneyOp", "route.quest", "route.itemId", "route.itemOp", "route.factionOp", "route.advancementOp", "route.playback" -> this.selectedRoute();
            case "route.addonJson" -> this.selectedRoute();
            case "choice.conditionMode" -> this.selectedChoice();
            case "nodeCond.type", "nodeCond.op", "nodeCond.key", "nodeCond.scope", "nodeCond.valueType" ->
                this.conditionAtOrNull(DialogueDocument.array(this.currentNode(), "conditions"), this.nodeConditionIndex);
            case "routeCond.type", "routeCond.op", "routeCond.scope", "routeCond.valueType" -> {
                JsonObject route = this.selectedRoute();
                yield route == null ? null : this.conditionAtOrNull(DialogueDocument.array(route, "conditions"), this.routeConditionIndex);
            }
            case "routeCond.key" -> {
                JsonObject route = this.selectedRoute();
                yield route == null ? null : this.conditionAtOrNull(DialogueDocument.array(route, "conditions"), this.routeConditionIndex);
            }
            case "choiceCond.type", "choiceCond.op", "choiceCond.key", "choiceCond.scope", "choiceCond.valueType" -> {
                JsonObject choice = this.selectedChoice();
                yield choice == null ? null : this.conditionAtOrNull(DialogueDocument.array(choice, "conditions"), this.choiceConditionIndex);
            }
            case "action.type", "action.linkMode", "action.value", "action.shop", "action.op", "action.moneyOp", "action.quest", "action.itemId", "action.itemOp", "action.factionOp", "action.advancementOp", "action.playback" -> this.selectedAction();
            case "action.addonJson" -> this.selectedAction();
            case "guiSource" -> DialogueDocument.object(this.draft.root(), "dialogueDefaultGui");
            case "choiceFx.editorType" -> this.selectedChoiceFx();
            case "choiceFx.itemId" -> this.selectedChoiceItem();
            case "textSound.id" -> this.selectedTextSound();
            case "choiceSound.soundId" -> this.selectedChoiceSound();
            default -> null;
        };
    }

    private JsonObject selectedChoiceFx() {
        JsonObject choice = this.selectedChoice();
        return choice != null && choice.has("fx") && choice.get("fx").isJsonObject() ? choice.get("fx").getAsJsonObject() : null;
    }

    /**
     * currentNode is used without a null check. A non-object "textFx" yields null.
     */
    private JsonObject selectedTextSound() {
        JsonObject node = this.currentNode();
        return node.has("textFx") && node.get("textFx").isJsonObject() ? this.firstTextSoundFx(node.get("textFx").getAsJsonObject()) : null;
    }

    /**
     * A choice sound is returned only when the FX editor type is "sound". The same gating by
     * "item" applies to choice items.
     */
    private JsonObject selectedChoiceSound() {
        JsonObject fx = this.selectedChoiceFx();
        return fx != null && "sound".equals(this.choiceFxEditorType(fx)) ? this.firstChoiceSoundFx(fx) : null;
    }

    private JsonObject selectedChoiceItem() {
        JsonObject fx = this.selectedChoiceFx();
        return fx != null && "item".equals(this.choiceFxEditorType(fx)) ? this.firstChoiceItemFx(fx) : null;
    }

    /**
     * Returns null when the node has no routes. Otherwise routeIndex is resolved through objectAt
     * with a blank default route as fallback.
     */
    private JsonObject selectedRoute() {
        JsonArray routes = DialogueDocument.array(this.currentNode(), "routes");
        if (routes.size() == 0) {
            return null;
        }
        return this.objectAt(routes, this.routeIndex, DialogueDocument.defaultRoute(""));
    }

    /**
     * Returns null without a selected choice or when it has no actions. The fallback handed to
     * objectAt is a goto action with an empty target.
     */
    private JsonObject selectedAction() {
        JsonObject choice = this.selectedChoice();
        if (choice == null) {
            return null;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        if (actions.size() == 0) {
            return null;
        }
        return this.objectAt(actions, this.actionIndex, DialogueDocument.defaultAction("goto", ""));
    }

    /**
     * Any owner other than "node" or "route" is treated as the selected choice. Without a route or
     * choice, a new detached array is returned, so anything added to it is not stored in the
     * draft.
     */
    private JsonArray conditionsForOwner(String owner) {
        if ("node".equals(owner)) {
            return DialogueDocument.array(this.currentNode(), "conditions");
        }
        if ("route".equals(owner)) {
            JsonObject route = this.selectedRoute();
            return route == null ? new JsonArray() : DialogueDocument.array(route, "conditions");
        }
        JsonObject choice = this.selectedChoice();
        return choice == null ? new JsonArray() : DialogueDocument.array(choice, "conditions");
    }

}
