package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerDialogueMappings;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final LivingEntity npc;
    private final boolean trainerOnly;
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private final Button[] moveButtons = new Button[4];
    private CobbleTrainerData.PokemonSlot selfPokemon = CobbleTrainerData.PokemonSlot.defaults();
    private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();

    private boolean enabled;
    private String battleType;
    private String format;
    private int selectedSlot;
    private String cachedName = "Trainer";
    private String cachedNameSource = "profile";
    private String trainerKey = "";
    private EditBox trainerIdentity;
    private int cachedAiSkill = 3;
    private String presentationProfile = "presets/vs_trainer.json";
    private String status = "";
    private boolean saveAsOpen;
    private boolean statsEditorOpen;
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;

    /**
     * Syncs the open fields into the old round before switching, then resets rule selection and
     * scroll for the new one; choosing the current round does nothing.
     */
    private void selectMappedRound(int raw) {
        if (rounds.isEmpty()) rounds.add(CobbleTrainerRound.defaults());
        int next = clamp(raw, 0, rounds.size() - 1);
        if (next == activeRoundIndex) return;
        syncTrainerFields();
        activeRoundIndex = next;
        loadActiveRound(activeRoundIndex);
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        conditionListScroll = 0;
        rewardListScroll = 0;
        init();
    }

    private void switchEditorCategory(EditorCategory next) {
        // Evaluated before the category changes, so it reflects whether a round's party or Pokemon
        // was being edited at the moment of switching.
        boolean leavingRound = next == EditorCategory.TRAINER && editingRoundPayload();
        syncCurrentCategory();
        editorCategory = next;
        // Leaving a round payload lands back on the Rounds section with both round-edit flags
        // cleared, instead of reopening the round editor.
        if (leavingRound) {
            editingRoundParty = false;
            editingRoundPokemon = false;
            trainerSection = TrainerSection.ROUNDS;
        }
        if (next == EditorCategory.POKEMON_PARTY) loadActiveRound(activeRoundIndex);
        init();
    }

    /**
     * Which fields are written back depends on the category being left: trainer fields, or the
     * selected slot followed by the active round.
     */
    private void syncCurrentCategory() {
        if (editorCategory == EditorCategory.TRAINER) {
            syncTrainerFields();
        } else {
            syncSelectedSlot();
            saveActiveRound();
        }
    }

    private void moveAdvancedRound(int delta) {
        syncTrainerFields();
        // The upper bound is kept at 0 or more when there are no rounds; unlike other round
        // switches, rule list scroll is kept.
        activeRoundIndex = clamp(activeRoundIndex + delta, 0, Math.max(0, rounds.size() - 1));
        loadActiveRound(activeRoundIndex);
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        init();
    }

    private void addRound() {
        syncTrainerFields();
        // Field edits are synced before the 16-round cap is checked, so they are kept even when no
        // round is added.
        if (rounds.size() >= 16) return;
        CobbleTrainerRound base = advancedRound();
        // A Pokemon battle gets a singles round with AI skill 0, holding only the base round's
        // Pokemon and appearance; a trainer battle copies format, AI skill and party. Both start
        // with default conditions and rewards.
        rounds.add(isPokemonBattle()
                ? new CobbleTrainerRound("singles", 0, List.of(base.pokemon()), 0,
                CobbleTrainerRound.ConditionGroup.defaults(),
                CobbleTrainerRound.RewardGroup.defaults(),
                CobbleTrainerRound.RoundDialogue.defaults(), base.pokemon(), base.appearance(), null)
                : new CobbleTrainerRound(base.format(), base.aiSkill(), base.party(), 0,
                CobbleTrainerRound.ConditionGroup.defaults(),
                CobbleTrainerRound.RewardGroup.defaults()));
        activeRoundIndex = rounds.size() - 1;
        // Five round rows are visible, so scrolling to size minus five shows the new round last,
        // e.g. 7 rounds give scroll 2, showing indices 2 to 6.
        roundListScroll = Math.max(0, rounds.size() - 5);
        loadActiveRound(activeRoundIndex);
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        init();
    }

    private void duplicateRound() {
        syncTrainerFields();
        if (rounds.size() >= 16) return;
        int source = clamp(activeRoundIndex, 0, rounds.size() - 1);
        // Inserts the same round object right after its source, so the copy starts identical and
        // then becomes the active round.
        rounds.add(source + 1, rounds.get(source));
        activeRoundIndex = source + 1;
        // Keeps the copy as the bottom of five visible rows, e.g. source 6 gives active 7 and
        // scroll 3, showing rounds 3 to 7; the bound stays non-negative below five rounds.
        roundListScroll = clamp(activeRoundIndex - 4, 0, Math.max(0, rounds.size() - 5));
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        loadActiveRound(activeRoundIndex);
        init();
    }

    private void removeRound() {
        syncTrainerFields();
        // A single round is never removed, even when checked.
        if (rounds.size() <= 1) return;
        int removed = activeRoundIndex;
        // Removes the checked rounds, always keeping at least one.
        for (int i = rounds.size() - 1; i >= 0; i--) {
            if (roundLabels.checked(i) && rounds.size() > 1) rounds.remove(i);
        }
        roundLabels.clearChecks();
        // The old index is clamped to the shorter list, so it may now point at a different round,
        // e.g. removing the last of four rounds while it is active moves to index 2.
        activeRoundIndex = clamp(removed, 0, rounds.size() - 1);
        roundListScroll = clamp(roundListScroll, 0, Math.max(0, rounds.size() - 5));
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        loadActiveRound(activeRoundIndex);
        init();
    }

    private boolean editingRoundParty;

    /**
     * -1 means no round index is carried back from the round editor.
     */
    private int roundPartyForwardIndex = -1;

    private void editAdvancedRoundParty() {
        // Trainer battles edit the round's party, Pokemon battles edit its single Pokemon; the
        // forward index is cleared until the editor returns.
        roundPartyForwardIndex = -1;
        syncTrainerFields();
        loadActiveRound(activeRoundIndex);
        editingRoundParty = isTrainerBattle();
        editingRoundPokemon = isPokemonBattle();
        editorCategory = EditorCategory.POKEMON_PARTY;
        init();
    }

    private void returnFromRoundParty() {
        // The slot and round are saved before the flags are cleared, so the round being edited
        // receives the changes; its index is kept as the forward index.
        syncSelectedSlot();
        saveActiveRound();
        roundPartyForwardIndex = activeRoundIndex;
        editingRoundParty = false;
        editingRoundPokemon = false;
        editorCategory = EditorCategory.TRAINER;
        trainerSection = TrainerSection.ROUNDS;
        init();
    }

    private void addRule(boolean condition) {
        syncAdvancedFields();
        CobbleTrainerRound round = advancedRound();
        if (condition) {
            List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
            // Conditions and rewards are each capped at 32 per round; the list is copied, extended
            // and written back as a new group keeping its mode and grant policy.
            if (values.size() >= 32) return;
            values.add(new CobbleTrainerRound.Condition("tag", "has", "", "1"));
            selectedConditionIndex = values.size() - 1;
            // Scrolls so the new last row is visible, e.g. 10 rules with 4 visible rows give
            // scroll 6; at least one row is assumed while the viewport is still empty.
            conditionListScroll = Math.max(0, values.size() - Math.max(1, conditionViewport.visibleRows()));
            replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
        } else {
            List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
            if (values.size() >= 32) return;
            values.add(new CobbleTrainerRound.Reward("item", "give", "minecraft:stone", "1", 1.0F));
            selectedRewardIndex = values.size() - 1;
            rewardListScroll = Math.max(0, values.size() - Math.max(1, rewardViewport.visibleRows()));
            replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
        }
        init();
    }

    private void removeRule(boolean condition) {
        syncAdvancedFields();
        CobbleTrainerRound round = advancedRound();
        if (condition) {
            List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
            if (values.isEmpty()) return;
            // Removes checked rules from the end so indices stay valid; an empty result clamps the
            // selection to 0.
            for (int i = values.size() - 1; i >= 0; i--) if (conditionLabels.checked(i)) values.remove(i);
            conditionLabels.clearChecks();
            selectedConditionIndex = clamp(selectedConditionIndex, 0, Math.max(0, values.size() - 1));
            replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
        } else {
            List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
            if (values.isEmpty()) return;
            for (int i = values.size() - 1; i >= 0; i--) if (rewardLabels.checked(i)) values.remove(i);
            rewardLabels.clearChecks();
            selectedRewardIndex = clamp(selectedRewardIndex, 0, Math.max(0, values.size() - 1));
            replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
        }
        init();
    }

    /**
     * A null field means the widget isn't in the current layout, so the fallback is returned
     * unchanged.
     */
    private int fieldInt(EditBox field, int fallback) { return field == null ? fallback : parseInt(field.getValue(), fallback); }
    private float fieldFloat(EditBox field, float fallback) { return field == null ? fallback : parseFloat(field.getValue(), fallback); }
    private String fieldText(EditBox field, String fallback) { return field == null ? fallback : field.getValue(); }

    /**
     * All pending widget edits are written back before the snapshot; the party and round lists are
     * copied, so later edits don't change the returned data.
     */
    private CobbleTrainerData draftData() {
        syncAdvancedFields();
        syncAppearance();
        saveActiveRound();
        return new CobbleTrainerData(enabled, currentName(), cachedAiSkill, battleType, format, List.copyOf(party), selfPokemon, appearance,
                trainerOptions, List.copyOf(rounds), presentationProfile, cachedNameSource, generalInventory,
                trainerKey);
    }

    private boolean validateTrainerForSave() {
        // Checks run in order and stop at the first failure, which sets the status text and
        // rebuilds the screen before returning false.
        if (rounds.stream().anyMatch(round -> CobbleTrainerRuleSchema.hasIncompleteDrmReward(round.afterActions()))) {
            status = tr("message.cobble_npc.after_actions.incomplete_drm_quest").getString();
            init();
            return false;
        }
        if (rounds.stream().anyMatch(round -> CobbleTrainerRuleSchema.hasMultipleDialogues(round.afterActions()))) {
            status = tr("message.cobble_npc.after_actions.one_dialogue").getString();
            init();
            return false;
        }
        // Dialogue mappings must cover either no round or every round.
        int mapped = CobbleTrainerDialogueMappings.mappedCount(rounds);
        if (mapped > 0 && mapped < rounds.size()) {
            status = tr("screen.cobble_npc.trainer.dialogue.incomplete", mapped, rounds.size()).getString();
            if (saveAsOpen) {
                saveAsOpen = false;
            }
            trainerSection = TrainerSection.DIALOGUE;
            editorCategory = EditorCategory.TRAINER;
            init();
            return false;
        }
        return true;
    }

    private void load(CobbleTrainerData data) {
        // In trainer-only mode any non-trainer data is replaced by defaults, so the checks below
        // see the replacement's battle type.
        if (trainerOnly && !"trainer".equals(data.battleType())) data = CobbleTrainerData.defaults();
        roundPartyForwardIndex = -1;
        enabled = data.enabled();
        battleType = data.battleType();
        format = data.format();
        party.clear();
        party.addAll(data.party());
        // A trainer battle always starts with at least one party slot.
        if (party.isEmpty() && "trainer".equals(data.battleType())) {
            party.add(CobbleTrainerData.PokemonSlot.defaults());
        }
        selfPokemon = data.pokemon();
        appearance = data.appearance();
        trainerOptions = data.options();
        generalInventory = data.generalInventory();
        presentationProfile = data.presentationProfile();
        rounds.clear();
        rounds.addAll(data.rounds());
        // Older data without rounds gets one: a Pokemon battle wraps its Pokemon and appearance,
        // otherwise the legacy format, AI skill and party are converted.
        if (rounds.isEmpty()) rounds.add("pokemon".equals(data.battleType()) ? CobbleTrainerRound.forPokemon(data.pokemon(), data.appearance(), CobbleTrainerRound.RewardGroup.defaults()) : CobbleTrainerRound.fromLegacy(data.format(), data.aiSkill(), data.party()));
        loadActiveRound(0);
        activeRoundIndex = 0;
        roundListScroll = 0;
        dialogueRoundScroll = 0;
        selectedConditionIndex = 0;
        selectedRewardIndex = 0;
        editingRoundParty = false;
        editingRoundPokemon = false;
        statsEditorOpen = false;
        editorCategory = EditorCategory.POKEMON_PARTY;
        trainerSection = TrainerSection.GENERAL;
        selectedSlot = 0;
        cachedName = data.name();
        cachedNameSource = data.trainerNameSource();
        trainerKey = data.trainerKey();
        cachedAiSkill = data.aiSkill();
        preview.clear();
    }

    private String currentName() {
        // A blank name field keeps the previous cached name.
        if (trainerName != null && !trainerName.getValue().isBlank()) {
            cachedName = trainerName.getValue().trim();
        }
        return cachedName;
    }

    /**
     * Outside a Pokemon battle this may add a default slot to an empty party and clamps
     * selectedSlot, so callers get a valid entry.
     */
    private CobbleTrainerData.PokemonSlot selectedPokemon() {
        if (isPokemonBattle()) {
            return selfPokemon;
        }
        if (party.isEmpty()) {
            party.add(CobbleTrainerData.PokemonSlot.defaults());
        }
        selectedSlot = clamp(selectedSlot, 0, party.size() - 1);
        return party.get(selectedSlot);
    }

    /**
     * Relies on selectedSlot already being clamped by selectedPokemon(); a stale index fails in
     * party.set.
     */
    private void replaceSelected(CobbleTrainerData.PokemonSlot slot) {
        if (isPokemonBattle()) {
            selfPokemon = slot;
        } else {
            party.set(selectedSlot, slot);
        }
    }

    private CobbleTrainerData.PokemonSlot editingPokemon() {
        return selectedPokemon();
    }

    private void replaceEditingPokemon(CobbleTrainerData.PokemonSlot slot) {
        replaceSelected(slot);
    }

    private void refreshButtonLabels() {
        CobbleTrainerData.PokemonSlot slot = selectedPokemon();
        // Buttons are null when absent from the current layout; enabled, shiny and shining get
        // fixed labels here rather than on/off text.
        if (enabledButton != null) enabledButton.setMessage(tr("screen.cobble_npc.trainer.enabled"));
        if (battleTypeButton != null) battleTypeButton.setMessage(battleTypeText());
        if (trainerNameSourceButton != null) trainerNameSourceButton.setMessage(trainerNameSourceText());
        if (formatButton != null) formatButton.setMessage(formatText());
        if (aiSkillButton != null) aiSkillButton.setMessage(aiSkillText());
        if (shinyButton != null) shinyButton.setMessage(tr("screen.cobble_npc.trainer.shiny"));
        if (speciesButton != null) speciesButton.setMessage(speciesText(slot));
        if (formButton != null) formButton.setMessage(valueText(slot.form()));
        if (aspectsButton != null) aspectsButton.setMessage(valueText(slot.aspects()));
        if (genderButton != null) genderButton.setMessage(genderText(slot));
        if (natureButton != null) natureButton.setMessage(PokemonInspectorData.natureName(slot.nature()));
        if (abilityButton != null) abilityButton.setMessage(PokemonInspectorData.abilityName(slot.ability()));
        if (pokeballButton != null) pokeballButton.setMessage(valueText(pokeballLabel(slot.pokeball())));
        if (heldItemButton != null) heldItemButton.setMessage(valueText(itemLabel(slot.heldItem())));
        if (battleMechanicsButton != null) battleMechanicsButton.setMessage(PokemonInspectorData.gimmickBadge(slot));
        if (appearanceEnabledButton != null) appearanceEnabledButton.setMessage(tr("screen.cobble_npc.trainer.appearance.enabled"));
        if (appearancePoseButton != null) appearancePoseButton.setMessage(appearancePoseText());
        if (appearanceAnimationButton != null) appearanceAnimationButton.setMessage(appearanceAnimationText());
        if (shiningButton != null) shiningButton.setMessage(tr("screen.cobble_npc.trainer.shining"));
        for (int i = 0; i < moveButtons.length; i++) if (moveButtons[i] != null) moveButtons[i].setMessage(moveText(slot, i));
    }

    private Component enabledText() { return tr(enabled ? "screen.cobble_npc.trainer.enabled.on" : "screen.cobble_npc.trainer.enabled.off"); }
    private Component battleTypeText() { return tr("screen.cobble_npc.trainer.type." + battleType); }
    private Component trainerNameSourceText() { return tr("screen.cobble_npc.trainer.name_source." + cachedNameSource); }
    private Component trainerGimmickTypeLabel(String value) { return tr("screen.cobble_npc.trainer.gimmick.type." + TrainerGimmick.normalizeType(value)); }
    private Component formatText() { return tr("screen.cobble_npc.trainer.format", tr("screen.cobble_npc.trainer.format." + format)); }
    private Component aiSkillText() { return tr("screen.cobble_npc.trainer.ai.value", cachedAiSkill); }
    private Component shinyText(CobbleTrainerData.PokemonSlot slot) { return tr(slot.shiny() ? "screen.cobble_npc.trainer.shiny.on" : "screen.cobble_npc.trainer.shiny.off"); }
    private Component shiningText() { return tr(appearance.shining() ? "screen.cobble_npc.trainer.shining.on" : "screen.cobble_npc.trainer.shining.off"); }
    private Component appearancePoseText() { return Component.literal(displayValue(appearance.pose())); }
    private Component appearanceAnimationText() { return Component.literal(displayValue(appearance.animation())); }

    private String appearanceOptionCacheKey = "";
    private List<String> appearancePoseOptions = List.of();
    private List<String> appearanceAnimationOptions = List.of();

    private void refreshAppearanceOptions(CobbleTrainerData.PokemonSlot slot) {
        String key = slot.species() + "|" + slot.form() + "|" + slot.aspects() + "|"
                + slot.gender() + "|" + slot.shiny();
        // Pose and animation options are recomputed only when species, form, aspects, gender or
        // shiny change; appearance edits alone keep the cached lists.
        if (!key.equals(appearanceOptionCacheKey)) {
            appearanceOptionCacheKey = key;
            appearancePoseOptions = CobblePokemonModelOptions.poseOptions(npc, slot, appearance);
            appearanceAnimationOptions = CobblePokemonModelOptions.animationOptions(npc, slot, appearance);
        }
    }

    private Component speciesText(CobbleTrainerData.PokemonSlot slot) {
        CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
        String label = species == null ? shortSpecies(slot.species()) : species.display();
        return Component.literal(label);
    }

    private Component valueText(String value) {
        String label = displayValue(value);
        return Component.literal(label);
    }

    private Component genderText(CobbleTrainerData.PokemonSlot slot) {
        return valueText(tr("screen.cobble_npc.trainer.gender." + slot.gender()).getString());
    }

    private Component moveText(CobbleTrainerData.PokemonSlot slot, int index) {
        // Move indexes past the slot's move count show the "none" text.
        String label = index < slot.moves().size()
                ? CobbleTrainerIndex.get().moveLabel(slot.moves().get(index))
                : tr("screen.cobble_npc.trainer.none").getString();
        return Component.literal(label);
    }

    private Component slotText(int index) {
        CobbleTrainerData.PokemonSlot slot = party.get(index);
        // The selected slot shows ">" in place of its 1-based number.
        String prefix = index == selectedSlot ? ">" : Integer.toString(index + 1);
        CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
        String label = species == null ? CobbleTrainerIndex.label(shortSpecies(slot.species())) : species.display();
        return tr("screen.cobble_npc.trainer.slot", prefix, label, slot.level());
    }

    private Component selfPokemonText() {
        CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(selfPokemon.species());
        String label = species == null ? CobbleTrainerIndex.label(shortSpecies(selfPokemon.species())) : species.display();
        return tr("screen.cobble_npc.trainer.self_slot", label, selfPokemon.level());
    }

    /**
     * Splits a comma list, trims it and drops blank tokens, e.g. "x, ,y" becomes label(x) + ", " +
     * label(y); blank or all-empty input shows the "none" text.
     */
    private String displayValue(String value) {
        if (value == null || value.isBlank()) return tr("screen.cobble_npc.trainer.none").getString();
        return List.of(value.split(",")).stream()
                .map(String::trim)
                .filter(token -> !token.isBlank())
                .map(CobbleTrainerIndex::label)
                .reduce((left, right) -> left + ", " + right)
                .orElse(tr("screen.cobble_npc.trainer.none").getString());
    }

    @Override
    public void tick() {
        super.tick(); preview.tick();
        // The box is set only when the registry label differs, so an unchanged label isn't
        // rewritten every tick.
        if (trainerIdentity != null) { String id = TrainerRegistryClient.label(trainerKey); if (!id.equals(trainerIdentity.getValue())) trainerIdentity.setValue(id); }
    }

    private enum EditorCategory {
        POKEMON_PARTY("pokemon_party"),
        TRAINER("trainer");

        private final String key;

        EditorCategory(String key) { this.key = key; }
    }

    private enum TrainerSection {
        GENERAL("general"),
        ENCOUNTER("encounter"),
        FEEDBACK("feedback"),
        ROUNDS("rounds"),
        DIALOGUE("dialogue"),
        CONDITIONS("conditions"),
        REWARDS("rewards"),
        PRESENTATIONS("presentations");

        private final String key;

        TrainerSection(String key) { this.key = key; }
    }
    private boolean editingRoundPokemon;
    private int activeRoundIndex;

    private int selectedConditionIndex;
    private int selectedRewardIndex;

    private int conditionListScroll;
    private int rewardListScroll;
    private int roundListScroll;

    private int dialogueRoundScroll;

    /**
     * Stays EMPTY until the first layout, which is why visible row counts are floored at one.
     */
    private RuleListViewport conditionViewport = RuleListViewport.EMPTY;
    private RuleListViewport rewardViewport = RuleListViewport.EMPTY;

    private final DrmLabelList roundLabels = new DrmLabelList();
    private final DrmLabelList conditionLabels = new DrmLabelList();
    private final DrmLabelList rewardLabels = new DrmLabelList();

    private EditBox trainerName;

    private Button appearancePoseButton;
    private Button appearanceAnimationButton;
    private Button enabledButton;
    private Button battleTypeButton;
    private Button trainerNameSourceButton;
    private Button formatButton;
    private Button aiSkillButton;
    private Button shinyButton;
    private Button speciesButton;
    private Button formButton;
    private Button aspectsButton;
    private Button genderButton;
    private Button natureButton;
    private Button abilityButton;
    private Button pokeballButton;
    private Button heldItemButton;
    private Button battleMechanicsButton;
    private Button appearanceEnabledButton;
    private Button shiningButton;
}
