package net.pelrevel.cobblenpc.client;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerJsonCodec;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.cobblenpc.TrainerPresentationConfig;
import net.pelrevel.cobblenpc.util.BoundedPage;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Client editor for a trainer NPC: edits a draft, applies it to the entity, and loads or saves
 * profile JSON through the server.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private static final Gson GSON = new Gson();
    private final int entityId;
    private final boolean trainerOnly;

    /**
     * Profile paths for the current load kind, kept sorted as received from the server.
     */
    private final List<String> serverEntries = new ArrayList<>();
    private final List<String> presentationEntries = new ArrayList<>();
    private final List<String> dialogueEntries = new ArrayList<>();
    private final List<CurrencyDefinition> currencyEntries = new ArrayList<>();

    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();

    private String currentPath = "";
    private String currentJsonKind = "";
    private String loadJsonKind = "cobble_npc:trainer";
    private String listJsonKind = "";
    private String pendingPresentationPath = "";
    /**
     * -1 targets the main presentation profile; 0 or above is an index into the battle
     * presentation rules.
     */
    private int pendingPresentationRule = -1;
    private TrainerPresentationConfig.Rule pendingPresentationBinding;
    private String presentationProfile = "presets/vs_trainer.json";

    private String status = "";
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean dialoguePickerOpen;
    private boolean awaitingTrainerData;
    private boolean listRequested;

    private int selectedDialogue;
    private String pendingDialogueSet = "";

    private final DrmLabelList pickerLabels = new DrmLabelList();
    private int selectedJson;
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerScroll;
    private int pickerPageIndex;
    private int pickerTotal;
    private String pickerPageCacheKey = "";
    private List<CobbleTrainerIndex.PickerEntry> pickerPageEntries = List.of();
    private final Set<String> moveTypeFilters = new LinkedHashSet<>();
    private final Set<Integer> moveGenerationFilters = new LinkedHashSet<>();
    private final PokemonFilterFlyout pokemonFilters = new PokemonFilterFlyout(
            moveTypeFilters, moveGenerationFilters
    );
    private List<String> appearancePoseOptions = List.of();
    private List<String> appearanceAnimationOptions = List.of();

    private EditBox jsonName;
    private EditBox pickerSearch;
    private final CobbleCatalogFolder trainerFiles = new CobbleCatalogFolder();
    private final CobbleCatalogFolder presentationFiles = new CobbleCatalogFolder();
    private Button pickerPrevious;
    private Button pickerNext;

    private List<CobbleTrainerIndex.PickerEntry> pickerEntries() {
        String query = pickerSearch == null ? "" : pickerSearch.getValue();
        // Presentation files bypass the page cache and are rebuilt from presentationEntries on
        // every call.
        if (presentationJsonPicker()) {
            return presentationFiles.entries(presentationEntries,
                    "battle_presentations", query).stream()
                    .map(path -> option(path, presentationFiles.label(path,
                            "battle_presentations"), "")).toList();
        }
        CobbleTrainerData.PokemonSlot keyedSlot = pickerUsesPokemonSlot()
                ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        int learnsetRevision = pickerMode == PickerMode.MOVE
                ? PokemonLearnsetClient.revision(keyedSlot) : 0;
        // Every input that changes the result belongs in this key, including the learnset revision
        // for moves and the index revision; leaving one out would serve a stale page after that
        // input changes.
        String cacheKey = pickerMode + "|" + pickerPageIndex + "|" + query + "|"
                + keyedSlot.species() + "|" + keyedSlot.form() + "|" + keyedSlot.aspects()
                + "|" + pickerCurrentValue() + "|" + moveTypeFilters + "|"
                + moveGenerationFilters + "|" + currencyEntries.size() + "|"
                + presentationEntries.size();
        cacheKey += "|" + learnsetRevision + "|" + CobbleTrainerIndex.revision();
        if (cacheKey.equals(pickerPageCacheKey)) return pickerPageEntries;

        CobbleTrainerIndex index = CobbleTrainerIndex.get();
        CobbleTrainerData.PokemonSlot slot = pickerUsesPokemonSlot()
                ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        List<CobbleTrainerIndex.PickerEntry> entries = new ArrayList<>();
        switch (pickerMode) {
            case BATTLE_TYPE -> {
                for (String value : List.of("trainer", "pokemon"))
                    entries.add(option(value, tr("screen.cobble_npc.trainer.type." + value).getString(), ""));
            }
            case TRAINER_NAME_SOURCE -> addTranslatedOptions(entries, List.of("profile", "npc"),
                    "screen.cobble_npc.trainer.name_source.");
            case FORMAT -> {
                for (String value : List.of("singles", "doubles", "triples"))
                    entries.add(option(value, tr("screen.cobble_npc.trainer.format." + value).getString(), ""));
            }
            case AI_SKILL -> {
                // Skill levels run from 0 to 5 inclusive, six entries, each with its own detail
                // text.
                for (int i = 0; i <= 5; i++)
                    entries.add(option(Integer.toString(i), tr("screen.cobble_npc.trainer.ai.level", i).getString(),
                            tr("screen.cobble_npc.trainer.ai.detail." + i).getString()));
            }
            case SPECIES, FORM, ASPECT, GENDER, NATURE, ABILITY, MOVE, POKEBALL -> entries.addAll(
                    CobblePokemonSlotEditorModel.entries(pokemonField(pickerMode), slot));
            case TRIGGER_MODE -> addTranslatedOptions(entries, List.of("interaction", "vision", "radius"),
                    "screen.cobble_npc.trainer.advanced.trigger.");
            case ROUND_MODE -> addTranslatedOptions(entries, List.of("fixed", "continue", "loop"),
                    "screen.cobble_npc.trainer.advanced.round_mode.");
            case ROUND_AI -> {
                for (int i = 0; i <= 5; i++)
                    entries.add(option(Integer.toString(i), tr("screen.cobble_npc.trainer.ai.level", i).getString(),
                            tr("screen.cobble_npc.trainer.ai.detail." + i).getString()));
            }
            case TRAINER_GIMMICK_TYPE -> addTranslatedOptions(entries,
                    TrainerGimmick.TYPES, "screen.cobble_npc.trainer.gimmick.type.");
            case CONDITION_MODE -> addTranslatedOptions(entries, List.of("and", "or"),
                    "screen.cobble_npc.trainer.advanced.condition_mode.");
            case CONDITION_TYPE -> addRuleTypeOptions(entries, CobbleTrainerRuleSchema.CONDITION_TYPES);
            case CONDITION_OP -> addRuleOpOptions(entries,
                    CobbleTrainerRuleSchema.conditionOps(selectedCondition().type()));
            case CONDITION_SPECIES, REWARD_SPECIES -> entries.addAll(index.speciesEntries());
            case CONDITION_ADVANCEMENT, REWARD_ADVANCEMENT -> entries.addAll(advancementEntries());
            case REWARD_MODE -> addTranslatedOptions(entries, CobbleTrainerRuleSchema.ACTION_MODES,
                    "screen.cobble_npc.trainer.advanced.reward_mode.");
            case REWARD_POLICY -> addTranslatedOptions(entries,
                    List.of("every_clear", "first_clear", "once_per_round"),
                    "screen.cobble_npc.trainer.advanced.reward_policy.");
            case REWARD_TYPE -> addRuleTypeOptions(entries, CobbleTrainerRuleSchema.REWARD_TYPES);
            case REWARD_WHEN -> addTranslatedOptions(entries, CobbleTrainerRuleSchema.AFTER_ACTION_WHEN,
                    "screen.cobble_npc.trainer.advanced.after_action_when.");
            case REWARD_OP -> addRuleOpOptions(entries,
                    CobbleTrainerRuleSchema.rewardOps(selectedReward().type()));
            case REWARD_CURRENCY -> {
                // The built-in balance always comes first, ahead of currencies from the server
                // index.
                entries.add(option("cobbledollars:balance",
                        tr("screen.cobble_npc.trainer.advanced.currency.cobbledollars").getString(),
                        tr("screen.cobble_npc.trainer.advanced.currency.cobbledollars_detail").getString()));
                for (CurrencyDefinition definition : currencyEntries) {
                    entries.add(option(definition.id(),
                            definition.name().isBlank() ? definition.id() : definition.name(), definition.id()));
                }
            }
            case DETECTION_SOUND -> {
                for (String value : ClientSoundCatalog.availableSoundIds())
                    entries.add(option(value, value, ""));
            }
            case APPEARANCE_POSE -> {
                refreshAppearanceOptions(slot);
                for (String value : appearancePoseOptions)
                    entries.add(option(value, CobbleTrainerIndex.label(value), ""));
            }
            case APPEARANCE_ANIMATION -> {
                refreshAppearanceOptions(slot);
                // An empty value is offered first so the animation can be cleared.
                entries.add(option("", tr("screen.cobble_npc.trainer.none").getString(), ""));
                for (String value : appearanceAnimationOptions)
                    entries.add(option(value, CobbleTrainerIndex.label(value), ""));
            }
            default -> {
            }
        }
        if (pickerUsesPagedList()) {
            // Pages hold 20 entries; page 2 starts at offset 40 and covers the 41st to 60th
            // matches.
            var page = BoundedPage.collect(entries, pickerPageIndex * 20,
                    20, 20,
                    entry -> entry.matches(query)
                            && (!pickerHasFilters()
                            || pokemonFilters.matches(pickerMode == PickerMode.SPECIES, entry)));
            pickerTotal = page.total();
            // The page index is taken back from the returned offset, so when filters shrink the
            // list it follows whatever page BoundedPage settled on.
            pickerPageIndex = page.offset() / 20;
            pickerPageEntries = page.values();
        } else {
            // Unpaged modes always show everything that matches, so the index goes back to 0 and
            // the total is the filtered count.
            pickerPageIndex = 0;
            pickerPageEntries = entries.stream().filter(entry -> entry.matches(query))
                    .filter(entry -> !pickerHasFilters()
                            || pokemonFilters.matches(pickerMode == PickerMode.SPECIES, entry)).toList();
            pickerTotal = pickerPageEntries.size();
        }
        // The key is rebuilt rather than reusing cacheKey because paging may have clamped
        // pickerPageIndex; keying on the clamped index lets the next call hit the cache.
        pickerPageCacheKey = pickerMode + "|" + pickerPageIndex + "|" + query + "|"
                + keyedSlot.species() + "|" + keyedSlot.form() + "|" + keyedSlot.aspects()
                + "|" + pickerCurrentValue() + "|" + moveTypeFilters + "|"
                + moveGenerationFilters + "|" + currencyEntries.size() + "|"
                + presentationEntries.size();
        pickerPageCacheKey += "|" + learnsetRevision + "|" + CobbleTrainerIndex.revision();
        return pickerPageEntries;
    }

    private void changePickerPage(int direction) {
        // With 41 entries maxPage is (41 - 1) / 20 = 2; an empty list keeps the maximum at page 0.
        int maxPage = pickerTotal == 0 ? 0 : (pickerTotal - 1) / 20;
        int next = clamp(pickerPageIndex + direction, 0, maxPage);
        // Returning when the page does not move keeps the current scroll and labels.
        if (next == pickerPageIndex) return;
        pickerPageIndex = next;
        pickerScroll = 0;
        pickerLabels.reset();
        // The cache is cleared before the rebuild, and the buttons are updated after it, because
        // they read the pickerTotal it produces.
        invalidatePickerPage();
        pickerEntries();
        updatePickerPageButtons();
    }

    private void updatePickerPageButtons() {
        if (pickerPrevious != null) pickerPrevious.active = pickerPageIndex > 0;
        // Next stays enabled only while entries lie past this page; with 40 entries on page 1, 40
        // < 40 is false.
        if (pickerNext != null) pickerNext.active = (pickerPageIndex + 1) * 20 < pickerTotal;
    }

    /**
     * Clearing the key forces the next pickerEntries call to rebuild.
     */
    private void invalidatePickerPage() {
        pickerPageCacheKey = "";
        pickerPageEntries = List.of();
        pickerTotal = 0;
    }

    private static boolean coreItemPickerMode(PickerMode mode) {
        return mode == PickerMode.HELD_ITEM || mode == PickerMode.CONDITION_ITEM
                || mode == PickerMode.REWARD_ITEM || mode == PickerMode.TRAINER_GIMMICK_ITEM;
    }

    private static CobbleTrainerIndex.PickerEntry option(String value, String label, String detail) {
        return new CobbleTrainerIndex.PickerEntry(value, label, detail, ItemStack.EMPTY, "", 0);
    }

    private void addTranslatedOptions(List<CobbleTrainerIndex.PickerEntry> target,
                                      List<String> values, String prefix) {
        for (String value : values) target.add(option(value, tr(prefix + value).getString(), value));
    }

    private void addRuleTypeOptions(List<CobbleTrainerIndex.PickerEntry> target, List<String> values) {
        for (String value : values) {
            target.add(option(value, ruleTypeLabel(value).getString(),
                    tr("screen.cobble_npc.trainer.advanced.rule_type_detail." + value).getString()));
        }
    }

    private void addRuleOpOptions(List<CobbleTrainerIndex.PickerEntry> target, List<String> values) {
        for (String value : values) {
            target.add(option(value, ruleOpLabel(value).getString(), value));
        }
    }

    private List<CobbleTrainerIndex.PickerEntry> advancementEntries() {
        List<CobbleTrainerIndex.PickerEntry> entries = new ArrayList<>();
        // The four vanilla roots always appear; the LinkedHashSet drops them again when the server
        // tree also lists them.
        Set<String> ids = new LinkedHashSet<>(List.of(
                "minecraft:story/root", "minecraft:adventure/root",
                "minecraft:nether/root", "minecraft:end/root"));
        try {
            if (minecraft != null && minecraft.getConnection() != null) {
                for (AdvancementNode advancement : minecraft.getConnection().getAdvancements().getTree().nodes()) {
                    ids.add(advancement.holder().id().toString());
                }
            }
        } catch (RuntimeException ignored) {
            // Vanilla roots remain available even before the server sends advancement data.
        }
        // Roots and server ids are merged into one list ordered case-insensitively.
        ids.stream().sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(id -> entries.add(option(id, id,
                        tr("screen.cobble_npc.trainer.picker.advancement_detail").getString())));
        return entries;
    }
    /**
     * The list flags are reset so requestJsonList fetches the folder again for the current battle
     * type.
     */
    private void openLoad() {
        trainerFiles.move("");
        syncCurrentCategory();
        closePicker();
        loadOpen = true;
        saveAsOpen = false;
        loadJsonKind = jsonKindForBattleType();
        serverEntries.clear();
        listJsonKind = "";
        listRequested = false;
        init();
    }

    private void applyToTrainer() {
        syncCurrentCategory();
        // Nothing is sent to the entity unless the draft passes validation.
        if (!validateTrainerForSave()) return;
        DochiGameEditorNetwork.editorAction("cobble_npc:editor", entityId,
                "apply_draft", CobbleTrainerJsonCodec.encode(draftData()));
    }

    private void saveJson(boolean forceSaveAs) {
        syncCurrentCategory();
        if (!validateTrainerForSave()) return;
        String kind = jsonKindForBattleType();
        // Validation runs before the save-as prompt opens, so an invalid draft never reaches it.
        if (forceSaveAs) {
            saveAsOpen = true;
            loadOpen = false;
            init();
            return;
        }
        // Without a path yet, one is derived from the trainer's name.
        if (currentPath.isBlank()) currentPath = safeFileName(currentName());
        // Recording the kind keeps the save and later loads in the folder for the current battle
        // type.
        currentJsonKind = kind;
        DochiGameEditorNetwork.saveServerJson(kind, currentPath,
                CobbleTrainerJsonCodec.encode(draftData()));
        status = tr("screen.cobble_npc.trainer.status.saving", currentPath).getString();
    }

    private void commitSaveAs() {
        if (!validateTrainerForSave()) return;
        String path = ensureJson(jsonName == null ? "" : jsonName.getValue());
        // A name that yields a blank path is rejected and the dialog stays open.
        if (path.isBlank()) {
            status = tr("screen.cobble_npc.trainer.status.invalid_name").getString();
            return;
        }
        currentPath = path;
        currentJsonKind = jsonKindForBattleType();
        saveAsOpen = false;
        DochiGameEditorNetwork.saveServerJson(currentJsonKind, currentPath,
                CobbleTrainerJsonCodec.encode(draftData()));
        status = tr("screen.cobble_npc.trainer.status.saving", currentPath).getString();
        init();
    }

    private void requestJsonList() {
        // A second request goes out only when the kind changes or openLoad has reset the flag.
        if (listRequested && loadJsonKind.equals(listJsonKind)) return;
        serverEntries.clear();
        listRequested = true;
        listJsonKind = loadJsonKind;
        DochiGameEditorNetwork.requestServerJsonList(loadJsonKind);
    }

    private void loadSelectedJson() {
        List<String> entries = filteredEntries();
        if (entries.isEmpty()) {
            status = tr("screen.cobble_npc.trainer.status.no_json").getString();
            return;
        }
        // The selection is clamped because the filtered list may have shrunk since it was chosen.
        int index = clamp(selectedJson, 0, entries.size() - 1);
        String path = entries.get(index);
        // Folder entries are opened in place instead of being loaded as a profile.
        if (trainerFiles.enter(path)) {
            refreshTrainerFiles();
            return;
        }
        DochiGameEditorNetwork.requestServerJsonLoad(loadJsonKind, path);
        status = tr("screen.cobble_npc.trainer.status.loading", path).getString();
    }

    public void receiveTrainerData(int targetId, CobbleTrainerData data) {
        // Replies for another entity, or ones that were not asked for, are ignored; the flag is
        // cleared first so a duplicate reply is not applied again.
        if (!awaitingTrainerData || targetId != entityId) return;
        awaitingTrainerData = false;
        load(data);
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("dialogue_set".equals(kind)) {
            dialogueEntries.clear();
            if (entries != null) dialogueEntries.addAll(entries.stream().sorted().toList());
            // Math.max keeps the clamp range valid when no dialogue sets exist.
            selectedDialogue = clamp(selectedDialogue, 0, Math.max(0, dialogueEntries.size() - 1));
            if (dialoguePickerOpen) {
                status = dialogueEntries.isEmpty()
                        ? tr("screen.cobble_npc.trainer.dialogue.no_sets").getString() : "";
                init();
            }
            return;
        }
        if ("cobble_npc:battle_presentation".equals(kind)) {
            presentationEntries.clear();
            if (entries != null) presentationEntries.addAll(entries.stream().sorted().toList());
            if (pickerMode == PickerMode.PRESENTATION_PROFILE
                    || pickerMode == PickerMode.MID_PRESENTATION_PROFILE) init();
            return;
        }
        // Profile lists for any kind other than the one the load view asks for are stale and are
        // dropped.
        if (!isProfileJsonKind(kind) || !kind.equals(loadJsonKind)) return;
        serverEntries.clear();
        if (entries != null) serverEntries.addAll(entries.stream().sorted(Comparator.naturalOrder()).toList());
        // The selection is clamped to the filtered list; Math.max keeps the upper bound at 0 when
        // the list is empty.
        selectedJson = clamp(selectedJson, 0, Math.max(0, filteredEntries().size() - 1));
        if (loadOpen) {
            status = serverEntries.isEmpty()
                    ? tr("screen.cobble_npc.trainer.status.no_json").getString() : "";
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("cobble_npc:battle_presentation".equals(kind)) {
            // Only the file that was requested last is accepted; pending is cleared before
            // parsing, so a parse failure does not leave the request open.
            if (!pendingPresentationPath.equals(path) || pendingPresentationPath.isEmpty()) return;
            pendingPresentationPath = "";
            try {
                BattlePresentationData data = BattlePresentationData.fromJson(json);
                // Relational binds tighter than equality, so this compares two booleans: a
                // during-battle file is only accepted for a rule (index 0 or above), and a
                // pre-battle file only for the main profile (index -1).
                if (data.duringBattle() != pendingPresentationRule >= 0) {
                    status = tr("screen.cobble_npc.mid_presentation.wrong_type").getString();
                    return;
                }
                if (pendingPresentationRule < 0) {
                    presentationProfile = path;
                } else {
                    ArrayList<TrainerPresentationConfig.Rule> rules =
                            new ArrayList<>(trainerOptions.battlePresentations().rules());
                    // The rules list may have been edited while the file loaded; if the rule at
                    // that index is gone or no longer equals the captured binding, the reply is
                    // dropped silently.
                    if (pendingPresentationRule >= rules.size()
                            || !rules.get(pendingPresentationRule).equals(pendingPresentationBinding)) return;
                    TrainerPresentationConfig.Rule old = rules.get(pendingPresentationRule);
                    // Only the presentation path changes; enabled, round, trigger and value are
                    // carried over from the existing rule.
                    rules.set(pendingPresentationRule,
                            new TrainerPresentationConfig.Rule(old.enabled(), old.round(),
                                    old.trigger(), old.value(), path));
                    trainerOptions = trainerOptions.withBattlePresentations(
                            new TrainerPresentationConfig(rules));
                }
                status = tr("screen.cobble_npc.trainer.status.loaded", path).getString();
                init();
            } catch (RuntimeException failure) {
                status = tr("screen.cobble_npc.trainer.status.invalid_json", failure.getMessage()).getString();
            }
            return;
        }
        if ("dialogue_set".equals(kind)) {
            // A dialogue set is applied only while its picker is still open and the path matches
            // the one requested; a null path counts as empty.
            if (dialoguePickerOpen && !pendingDialogueSet.isBlank()
                    && pendingDialogueSet.equals(path == null ? "" : path)) {
                applyPendingDialogueMapping(json);
            }
            return;
        }
        if ("currency_index".equals(kind)) {
            // The list is cleared before parsing, so a malformed index leaves no currencies rather
            // than old ones.
            currencyEntries.clear();
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                JsonArray files = root != null && root.has("files") && root.get("files").isJsonArray()
                        ? root.getAsJsonArray("files") : new JsonArray();
                for (JsonElement element : files) {
                    if (element == null || !element.isJsonObject()) continue;
                    JsonObject entry = element.getAsJsonObject();
                    if (!entry.has("json") || !entry.get("json").isJsonObject()) continue;
                    CurrencyDefinition definition = CurrencyDefinition.fromJson(
                            GSON.toJson(entry.getAsJsonObject("json")));
                    // Entries that are not objects, have no "json" object, do not parse, or have a
                    // blank id are skipped.
                    if (definition != null && !definition.id().isBlank()) currencyEntries.add(definition);
                }
                currencyEntries.sort(Comparator.comparing(CurrencyDefinition::id));
                if (pickerMode == PickerMode.REWARD_CURRENCY) init();
            } catch (RuntimeException exception) {
                status = tr("screen.cobble_npc.trainer.status.currency_failed",
                        exception.getMessage()).getString();
            }
            return;
        }
        if (!isProfileJsonKind(kind)) return;
        try {
            CobbleTrainerData loaded = CobbleTrainerJsonCodec.decode(json);
            // Both checks throw, so the catch below reports them and no editor state changes
            // unless the profile is accepted.
            if (trainerOnly && !"trainer".equals(loaded.battleType())) {
                throw new IllegalArgumentException("selected profile is not a trainer");
            }
            // A profile must come from the folder that matches its own battle type.
            if (!kind.equals(jsonKindForBattleType(loaded.battleType()))) {
                throw new IllegalArgumentException("battleType does not match the selected JSON folder");
            }
            load(loaded);
            currentPath = path == null ? "" : path;
            currentJsonKind = kind;
            loadJsonKind = kind;
            loadOpen = false;
            saveAsOpen = false;
            status = tr("screen.cobble_npc.trainer.status.loaded", currentPath).getString();
            init();
        } catch (RuntimeException exception) {
            status = tr("screen.cobble_npc.trainer.status.invalid_json", exception.getMessage()).getString();
        }
    }

}
