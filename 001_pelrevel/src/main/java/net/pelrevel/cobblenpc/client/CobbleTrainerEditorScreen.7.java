package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
    private final List<String> presentationEntries = new ArrayList<>();
    private final List<CurrencyDefinition> currencyEntries = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();

    private CobbleTrainerData.PokemonSlot selfPokemon = CobbleTrainerData.PokemonSlot.defaults();
    private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private String battleType;
    private String format;
    private int selectedSlot;
    private int cachedAiSkill = 3;
    private String currentPath = "";

    private boolean loadOpen;
    private boolean saveAsOpen;
    private String pickerQuery = "";
    private int activeRoundIndex;

    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelList pickerLabels = new DrmLabelList();
    private int jsonScroll;
    private int selectedJson;
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerMoveSlot = -1;
    private int pickerScroll;
    private int pickerPageIndex;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private boolean moveFilterOpen;
    private final Set<String> moveTypeFilters = new LinkedHashSet<>();
    private final Set<Integer> moveGenerationFilters = new LinkedHashSet<>();
    private final PokemonFilterFlyout pokemonFilters = new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();

    private EditBox jsonSearch;
    private EditBox jsonName;
    private EditBox pickerSearch;
    private Button pickerClose;
    private Button pickerApply;
    private int pickerJsonSelection;
    private final CobbleCatalogFolder trainerFiles = new CobbleCatalogFolder();
    private final CobbleCatalogFolder presentationFiles = new CobbleCatalogFolder();
    private List<Button> presentationPathButtons = List.of();

    private void addPresentationPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        presentationPathButtons = addFolderButtons(presentationFiles, "battle_presentations", layout, 0, this::refreshPresentationFiles);
        pickerSearch = addField(layout.searchX(), layout.searchY(), layout.searchWidth(), 96, tr("screen.cobble_npc.trainer.search_json"));
        pickerSearch.setValue(pickerQuery);
        pickerSearch.setResponder(value -> {
            presentationFiles.queryChanged();
            pickerQuery = value;
            // A new query resets the selection to the first entry. Apply stays enabled only while
            // at least one entry matches.
            pickerJsonSelection = 0;
            pickerLabels.reset();
            if (pickerApply != null) {
                pickerApply.active = !pickerEntries().isEmpty();
            }
        });
        pickerApply = addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("screen.cobble_npc.trainer.load_selected"), button -> applyPresentationPicker());
        pickerApply.active = !pickerEntries().isEmpty();
        pickerClose = addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("screen.cobble_npc.common.cancel"), button -> closePicker());
    }

    private void applyPresentationPicker() {
        List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
        if (entries.isEmpty()) {
            return;
        }
        // The index comes from the list cursor when the list has focus, otherwise from the stored
        // selection. It is clamped because a new query can shrink the list below the old index.
        int index = pickerLabels.focused() ? pickerLabels.cursorIndex() : pickerJsonSelection;
        CobbleTrainerIndex.PickerEntry choice = entries.get(clamp(index, 0, entries.size() - 1));
        // Folder entries are entered instead of being chosen
        if (presentationFiles.enter(choice.value())) {
            refreshPresentationFiles();
            return;
        }
        choosePicker(choice);
    }

    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // The two domain buttons split the extension row with an 8 pixel gap. For example, a width
        // of 168 gives two buttons of 80.
        int domainWidth = (layout.extensionWidth() - 8) / 2;
        addButton(layout.extensionX(), layout.extensionY(), domainWidth,
                loadDomainText("cobble_npc:trainer"), button -> switchLoadJsonKind("cobble_npc:trainer"));
        addButton(layout.extensionX() + domainWidth + 8, layout.extensionY(), domainWidth,
                loadDomainText("cobble_npc:pokemon_itself"), button -> switchLoadJsonKind("cobble_npc:pokemon_itself"));
        // The offset of 24 moves the folder buttons and search field down below the domain button
        // row.
        addFolderButtons(trainerFiles, trainerRoot(), layout, 24, this::refreshTrainerFiles);
        jsonSearch = addField(layout.searchX(), layout.searchY() + 24, layout.searchWidth(), 96, tr("screen.cobble_npc.trainer.search_json"));
        jsonSearch.setResponder(value -> { trainerFiles.queryChanged(); jsonScroll = 0; jsonLabels.reset(); selectedJson = 0; });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("screen.cobble_npc.trainer.load_selected"), button -> loadSelectedJson());
        // Clearing the flag and calling init rebuilds the screen without the load overlay.
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"), button -> { loadOpen = false; init(); });
    }

    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        jsonName = addField(layout.nameX(), layout.nameY(), layout.nameWidth(), 128, tr("screen.cobble_npc.trainer.json_name"));
        // A new file name falls back to a file-safe form of the trainer name. An existing path is
        // reused as it is.
        jsonName.setValue(currentPath.isBlank() ? safeFileName(currentName()) : currentPath);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("screen.cobble_npc.trainer.save"), button -> commitSaveAs());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("screen.cobble_npc.trainer.cancel"), button -> { saveAsOpen = false; init(); });
        setFocused(jsonName);
    }

    private void openPicker(PickerMode mode, int anchorX, int anchorY, int moveSlot) {
        // Short fixed option lists open as a dropdown menu instead of the full picker
        if (EnumSet.of(PickerMode.BATTLE_TYPE, PickerMode.TRAINER_NAME_SOURCE, PickerMode.FORMAT, PickerMode.AI_SKILL,
                PickerMode.TRIGGER_MODE, PickerMode.ROUND_MODE, PickerMode.ROUND_AI, PickerMode.TRAINER_GIMMICK_TYPE,
                PickerMode.CONDITION_MODE, PickerMode.CONDITION_TYPE, PickerMode.CONDITION_OP, PickerMode.REWARD_MODE,
                PickerMode.REWARD_POLICY, PickerMode.REWARD_TYPE, PickerMode.REWARD_WHEN, PickerMode.REWARD_OP,
                PickerMode.GENDER, PickerMode.APPEARANCE_POSE).contains(mode)) {
            syncCurrentCategory();
            pickerMode = mode;
            pickerMoveSlot = moveSlot;
            // The dropdown has no search field, so any field left from an earlier picker is
            // dropped.
            pickerSearch = null;
            invalidatePickerPage();
            List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
            String current = pickerCurrentValue();
            // The mode is set only long enough for pickerEntries and pickerCurrentValue to read
            // this picker's list and current value. It is then cleared so init does not also build
            // the full picker behind the dropdown menu.
            pickerMode = PickerMode.NONE;
            EditorChoiceMenu.openAt(this, font, anchorX, anchorY, 160,
                    entries.stream().map(entry -> new EditorChoiceMenu.Option(entry.value(), entry.label())).toList(),
                    current, editorWidth(), editorHeight(), renderScale(), id -> {
                        // The dropdown closes before the callback runs, so the mode and slot must
                        // be restored here. choosePicker switches on pickerMode and writes to
                        // pickerMoveSlot.
                        pickerMode = mode;
                        pickerMoveSlot = moveSlot;
                        // An id with no matching entry passes null, which choosePicker treats as
                        // an empty value.
                        choosePicker(entries.stream().filter(entry -> entry.value().equals(id)).findFirst().orElse(null));
                    });
            return;
        }
        syncCurrentCategory();
        if (mode == PickerMode.REWARD_ITEM) {
            // Reward items use their own screen. It needs the client instance, and its callback
            // replaces only the item of the selected reward.
            if (minecraft != null) {
                minecraft.setScreen(new TrainerRewardItemPickerScreen(this, item -> replaceSelectedReward(selectedReward().withItem(item))));
            }
            return;
        }
        if (coreItemPickerMode(mode)) {
            pickerMode = mode;
            pickerMoveSlot = moveSlot;
            String initialItem = pickerCurrentValue();
            // The same pattern as the dropdown: the mode is set only to read the initial item,
            // then reset so no in-screen picker stays open while the item picker is shown.
            pickerMode = PickerMode.NONE;
            pickerMoveSlot = -1;
            DochiRpgMakerClientApi.openItemPicker(this, initialItem, itemId -> {
                pickerMode = mode;
                pickerMoveSlot = moveSlot;
                choosePicker(option(itemId, itemLabel(itemId), itemId));
            });
            return;
        }
        // Currency and presentation lists are requested only while the local list is empty, so
        // reopening the picker does not send a new request each time.
        if (mode == PickerMode.REWARD_CURRENCY && currencyEntries.isEmpty()) {
            DochiGameEditorNetwork.requestServerJsonLoad("currency_index", "");
        }
        if ((mode == PickerMode.PRESENTATION_PROFILE || mode == PickerMode.MID_PRESENTATION_PROFILE) && presentationEntries.isEmpty()) {
            DochiGameEditorNetwork.requestServerJsonList("cobble_npc:battle_presentation");
        }
        // All picker state is reset before init, because init rebuilds the widgets from these
        // fields.
        pickerQuery = "";
        pokemonFilters.reset();
        moveTypeFilters.clear();
        moveGenerationFilters.clear();
        moveFilterOpen = false;
        pickerMode = mode;
        pickerMoveSlot = moveSlot;
        pickerScroll = 0;
        pickerLabels.reset();
        pickerPageIndex = 0;
        invalidatePickerPage();
        pickerAnchorX = anchorX;
        pickerAnchorY = anchorY;
        init();
        // Focus is set after init, because init is what creates pickerSearch.
        if (pickerSearch != null) {
            setInitialFocus(pickerSearch);
        }
    }

    private void closePicker() {
        // Closing always sends the presentation folder back to the root, so the next open starts
        // there.
        presentationFiles.move("");
        presentationPathButtons = List.of();
        pickerMode = PickerMode.NONE;
        pickerMoveSlot = -1;
        pickerScroll = 0;
        pickerLabels.reset();
        pickerPageIndex = 0;
        invalidatePickerPage();
        moveFilterOpen = false;
        init();
    }

    private void openQuestPicker(boolean condition) {
        syncCurrentCategory();
        String selectedId = condition ? selectedCondition().key() : selectedReward().key();
        QuestCompatClientService.openQuestPicker(this, selectedId, value -> {
            if (condition) {
                setConditionKey(value);
            } else {
                setRewardKey(value);
            }
        });
    }

    private void openDrmRewardQuestPicker() {
        syncCurrentCategory();
        CobbleTrainerRound.Reward reward = selectedReward();
        DochiRpgMakerClientApi.openQuestPicker(this, reward.key(), questId -> {
            if (!questId.equals(reward.key())) {
                // Choosing a different quest clears the objective value. Re-picking the same quest
                // leaves the reward untouched.
                replaceSelectedReward(new CobbleTrainerRound.Reward(reward.type(), reward.op(), questId, "", reward.chance(), reward.when()));
            }
        });
    }

    private void openDrmRewardObjectivePicker() {
        syncCurrentCategory();
        CobbleTrainerRound.Reward reward = selectedReward();
        DochiRpgMakerClientApi.openQuestObjectivePicker(this, reward.key(), reward.value(), objectiveId ->
                replaceSelectedReward(new CobbleTrainerRound.Reward(reward.type(), reward.op(), reward.key(), objectiveId, reward.chance(), reward.when())));
    }

    private void choosePicker(CobbleTrainerIndex.PickerEntry entry) {
        // Pickers that do not edit a Pokémon slot get a default slot, so selectedPokemon is only
        // read when it applies.
        CobbleTrainerData.PokemonSlot slot = pickerUsesPokemonSlot() ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        String value = entry == null ? "" : entry.value();
        switch (pickerMode) {
            case BATTLE_TYPE -> {
                // Picking the type already in use closes the picker with no confirmation. A
                // different type is applied only if the user confirms.
                if (value.equals(battleType)) {
                    closePicker();
                    return;
                }
                closePicker();
                confirmation.open(tr("screen.cobble_npc.trainer.type_change.title"),
                        tr("screen.cobble_npc.trainer.type_change.message"),
                        tr("screen.cobble_npc.trainer.type_change.confirm"),
                        tr("screen.cobble_npc.common.cancel"), () -> applyBattleTypeChange(value));
                return;
            }
            case TRAINER_NAME_SOURCE -> setTrainerNameSource(value);
            case FORMAT -> format = value;
            case AI_SKILL -> cachedAiSkill = parseInt(value, cachedAiSkill);
            case SPECIES, FORM, ASPECT, GENDER, NATURE, ABILITY, MOVE, POKEBALL, HELD_ITEM -> {
                replaceSelected(CobblePokemonSlotEditorModel.apply(slot, pokemonField(pickerMode), value, pickerMoveSlot));
                preview.clear();
                // Aspect picks return before closePicker, so the picker stays open for further
                // picks. Only the button labels are refreshed.
                if (pickerMode == PickerMode.ASPECT) {
                    refreshButtonLabels();
                    return;
                }
            }
            case TRIGGER_MODE -> setTriggerMode(value);
            case ROUND_MODE -> setRoundMode(value);
            case ROUND_AI -> setRoundAi(parseInt(value, advancedRound().aiSkill()));
            case TRAINER_GIMMICK_TYPE -> setTrainerGimmickType(value);
            case TRAINER_GIMMICK_ITEM -> setTrainerGimmickItem(value);
            case CONDITION_MODE -> setConditionMode(value);
            case CONDITION_TYPE -> setConditionType(value);
            case CONDITION_OP -> setConditionOp(value);
            case CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT -> setConditionKey(value);
            case REWARD_MODE -> setRewardMode(value);
            case REWARD_POLICY -> setRewardPolicy(value);
            case REWARD_TYPE -> setRewardType(value);
            case REWARD_WHEN -> setRewardWhen(value);
            case REWARD_OP -> setRewardOp(value);
            case REWARD_ITEM, REWARD_SPECIES, REWARD_ADVANCEMENT, REWARD_CURRENCY -> setRewardKey(value);
            case PRESENTATION_PROFILE -> requestPresentationBinding(value, false);
            case MID_PRESENTATION_PROFILE -> requestPresentationBinding(value, true);
            case DETECTION_SOUND -> {
                CobbleTrainerOptions.DetectionFeedback feedback = trainerOptions.detectionFeedback();
                CobbleTrainerOptions.DetectionFeedback selected = new CobbleTrainerOptions.DetectionFeedback(
                        feedback.markerEnabled(), feedback.markerText(), feedback.reactionTicks(),
                        feedback.markerAppearance(), true, value, feedback.volume(), feedback.pitch());
                setDetectionFeedback(selected);
                TrainerDetectionFxClient.preview(selected);
            }
            case APPEARANCE_POSE -> {
                appearance = new CobbleTrainerData.Appearance(appearance.enabled(), appearance.scale(), value, appearance.animation(), appearance.shining());
                preview.clear();
            }
            case APPEARANCE_ANIMATION -> {
                appearance = new CobbleTrainerData.Appearance(appearance.enabled(), appearance.scale(), appearance.pose(), value, appearance.shining());
                preview.clear();
            }
            // Any other mode returns without closing, leaving the picker open and unchanged.
            default -> {
                return;
            }
        }
        closePicker();
    }

    private void applyBattleTypeChange(String value) {
        String previousType = battleType;
        // Leaving trainer mode first saves the edited round, so the party changes survive the
        // switch.
        if ("trainer".equals(previousType)) {
            saveActiveRound();
        }
        battleType = value;
        updatePresentationForBattleType(previousType);
        markJsonDomainChanged(previousType);
        // When switching from trainer to single-Pokémon mode, the selected party slot becomes
        // selfPokemon. It is also written back into the active round together with the current
        // appearance. The clamp keeps a stale selectedSlot inside the party.
        if ("trainer".equals(previousType) && isPokemonBattle() && !party.isEmpty()) {
            selfPokemon = party.get(clamp(selectedSlot, 0, party.size() - 1));
            activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
            rounds.set(activeRoundIndex, rounds.get(activeRoundIndex).withPokemonPayload(selfPokemon, appearance));
            loadActiveRound(activeRoundIndex);
        }
        if (isTrainerBattle()) {
            // A trainer battle needs at least one round. One is built from the legacy format, AI
            // skill and selfPokemon fields.
            if (rounds.isEmpty()) {
                rounds.add(CobbleTrainerRound.fromLegacy(format, cachedAiSkill, List.of(selfPokemon)));
            }
            activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
            // A round arriving from Pokémon mode is reset to singles, with its own Pokémon as the
            // only party entry.
            if ("pokemon".equals(previousType)) {
                CobbleTrainerRound round = rounds.get(activeRoundIndex);
                rounds.set(activeRoundIndex, round.withBattle("singles", 3, List.of(round.pokemon())));
            }
            loadActiveRound(activeRoundIndex);
        }
        init();
    }
}
