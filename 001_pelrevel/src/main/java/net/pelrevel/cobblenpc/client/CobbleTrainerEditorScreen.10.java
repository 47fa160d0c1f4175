package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGeneralItemStack;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.cobblenpc.TrainerGimmickRules;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client editor for a trainer NPC. It holds the working copy of rounds, options and general
 * inventory, edited through text boxes and written back by the sync methods.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private CobbleTrainerData.PokemonSlot selfPokemon = CobbleTrainerData.PokemonSlot.defaults();
    private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private String format;
    private int selectedSlot;
    private String cachedNameSource = "profile";
    private int cachedAiSkill = 3;
    private String status = "";
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private int activeRoundIndex;
    private int selectedConditionIndex;
    private int selectedRewardIndex;
    private final DrmLabelList roundLabels = new DrmLabelList();
    private final DrmLabelList conditionLabels = new DrmLabelList();
    private final DrmLabelList rewardLabels = new DrmLabelList();
    private final DrmLabelList dialogueRoundLabels = new DrmLabelList();

    private EditBox triggerInterval;
    private EditBox visionDistance;
    private EditBox visionAngle;
    private EditBox triggerRadius;
    private EditBox detectionMarkerText;
    private EditBox detectionReactionTicks;
    private EditBox detectionSoundVolume;
    private EditBox detectionSoundPitch;
    private EditBox detectionMarkerColor;
    private EditBox detectionMarkerScale;
    private EditBox detectionMarkerYOffset;
    private EditBox detectionMarkerDistance;
    private EditBox detectionMarkerHoldTicks;
    private EditBox chaseWalkingSpeed;
    private EditBox chaseStopDistance;
    private EditBox chaseMaxDistance;
    private EditBox chaseDuration;
    private EditBox battlePlayerDistance;
    private EditBox battleOffsetX;
    private EditBox battleOffsetY;
    private EditBox battleOffsetZ;
    private EditBox pokemonSendoutX;
    private EditBox pokemonSendoutY;
    private EditBox pokemonSendoutZ;
    private EditBox rematchMax;
    private EditBox rematchStartRound;
    private EditBox trainerCooldownTicks;
    private EditBox roundStartDelay;
    private EditBox conditionKey;
    private EditBox conditionValue;
    private EditBox rewardKey;
    private EditBox rewardValue;
    private EditBox rewardChance;

    private enum EditorCategory {
        POKEMON_PARTY("pokemon_party"),
        TRAINER("trainer");

        private final String key;

        EditorCategory(String key) {
            this.key = key;
        }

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

        TrainerSection(String key) {
            this.key = key;
        }

    }

    /**
     * Switches the editor to another round, clamping the index into range. A pokemon battle copies
     * the round's pokemon and appearance into the editor. Any other battle copies party, format
     * and AI skill instead.
     */
    private void loadActiveRound(int index) {
        // A trainer always has at least one round; an empty list is seeded with a default round of
        // the matching battle kind.
        if (rounds.isEmpty()) {
            rounds.add(isPokemonBattle() ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults()) : CobbleTrainerRound.defaults());
        }
        activeRoundIndex = clamp(index, 0, rounds.size() - 1);
        CobbleTrainerRound round = rounds.get(activeRoundIndex);
        if (isPokemonBattle()) {
            selfPokemon = round.pokemon();
            appearance = round.appearance();
        } else {
            party.clear();
            party.addAll(round.party());
            format = round.format();
            cachedAiSkill = round.aiSkill();
        }
        // The slot selection and preview belong to the previous round's party, so both are reset.
        selectedSlot = 0;
        preview.clear();
    }

    /**
     * Returns the active round, never null. It seeds a round when the list is empty and clamps the
     * index, so callers may use activeRoundIndex directly afterwards.
     */
    private CobbleTrainerRound advancedRound() {
        if (rounds.isEmpty()) {
            rounds.add(isPokemonBattle() ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults()) : CobbleTrainerRound.defaults());
        }
        activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
        return rounds.get(activeRoundIndex);
    }

    private CobbleTrainerRound.Condition selectedCondition() {
        List<CobbleTrainerRound.Condition> values = advancedRound().conditions().list();
        // With no conditions, a placeholder is returned and never stored. replaceSelectedCondition
        // ignores edits in that case.
        if (values.isEmpty()) {
            return new CobbleTrainerRound.Condition("tag", "has", "", "");
        }
        return values.get(clamp(selectedConditionIndex, 0, values.size() - 1));
    }

    private CobbleTrainerRound.Reward selectedReward() {
        List<CobbleTrainerRound.Reward> values = advancedRound().rewards().list();
        // With no rewards, a placeholder is returned and never stored. replaceSelectedReward
        // ignores edits in that case.
        if (values.isEmpty()) {
            return new CobbleTrainerRound.Reward("item", "give", "minecraft:stone", "1", 1.0F);
        }
        return values.get(clamp(selectedRewardIndex, 0, values.size() - 1));
    }

    private void setTriggerMode(String mode) {
        CobbleTrainerOptions.Trigger value = trainerOptions.trigger();
        trainerOptions = trainerOptions.withTrigger(new CobbleTrainerOptions.Trigger(
                mode,
                value.checkIntervalTicks(),
                value.requireLineOfSight(),
                value.visionDistance(),
                value.visionAngle(),
                value.radius(),
                value.lockMovementUntilBattle()
        ));
    }

    private void toggleRematch() {
        // Typed values are written back first, because init() rebuilds the widgets and would
        // otherwise lose unsaved edits.
        syncRoundFields();
        CobbleTrainerOptions.Rematch value = trainerOptions.rematch();
        trainerOptions = trainerOptions.withRematch(new CobbleTrainerOptions.Rematch(
                !value.enabled(),
                value.maxRematches(),
                value.startRound(),
                value.roundMode()
        ));
        init();
    }

    private void toggleConditionMode() {
        syncConditionFields();
        // Anything other than "and" toggles to "and".
        setConditionMode("and".equals(advancedRound().conditions().mode()) ? "or" : "and");
        init();
    }

    private void toggleRewardMode() {
        syncRewardFields();
        // Anything other than "all" toggles to "random"; "all" toggles to "all" only from another
        // mode.
        setRewardMode("all".equals(advancedRound().rewards().mode()) ? "random" : "all");
        init();
    }

    private void chooseConditionOp(int x, int y) {
        openPicker(PickerMode.CONDITION_OP, x, y, -1);
    }

    private void chooseRewardOp(int x, int y) {
        openPicker(PickerMode.REWARD_OP, x, y, -1);
    }

    private void setRoundMode(String mode) {
        CobbleTrainerOptions.Rematch value = trainerOptions.rematch();
        trainerOptions = trainerOptions.withRematch(new CobbleTrainerOptions.Rematch(
                value.enabled(),
                value.maxRematches(),
                value.startRound(),
                mode
        ));
    }

    private void setRoundAi(int next) {
        CobbleTrainerRound value = advancedRound();
        // Only the AI skill changes; format and party are kept.
        replaceAdvancedRound(value.withBattle(value.format(), next, value.party()));
    }

    private void setTrainerNameSource(String value) {
        // Any value other than "npc", case-insensitive, falls back to "profile".
        cachedNameSource = "npc".equalsIgnoreCase(value) ? "npc" : "profile";
    }

    private void setTrainerGimmickType(String value) {
        CobbleTrainerRound round = advancedRound();
        TrainerGimmick next = round.trainerGimmick().withType(value);
        // Switching type on an enabled gimmick swaps in that type's default key item when the
        // current one no longer fits.
        if (next.enabled() && !TrainerGimmickRules.keyItemMatchesType(next.type(), next.keyItem())) {
            next = next.withKeyItem(TrainerGimmickRules.defaultItemId(next.type()));
        }
        replaceAdvancedRound(round.withTrainerGimmick(next));
        ensureGeneralGimmickKey(next);
    }

    private void setTrainerGimmickItem(String value) {
        CobbleTrainerRound round = advancedRound();
        // An item that does not fit the current gimmick type is ignored without a status message.
        if (!TrainerGimmickRules.keyItemMatchesType(round.trainerGimmick().type(), value)) {
            return;
        }
        TrainerGimmick next = round.trainerGimmick().withKeyItem(value);
        replaceAdvancedRound(round.withTrainerGimmick(next));
        ensureGeneralGimmickKey(next);
    }

    private void ensureGeneralGimmickKey(TrainerGimmick gimmick) {
        // Adds the gimmick's key item to the general inventory at most once. It does nothing for a
        // disabled gimmick or a blank key item.
        if (gimmick == null || !gimmick.enabled() || gimmick.keyItem().isBlank() || generalInventory.contains(gimmick.keyItem())) {
            return;
        }
        List<TrainerGeneralItemStack> values = new ArrayList<>(generalInventory.items());
        // The general inventory is capped at 64 entries. When full, the key item is silently not
        // added.
        if (values.size() >= 64) {
            return;
        }
        values.add(new TrainerGeneralItemStack(gimmick.keyItem(), 1));
        generalInventory = new TrainerGeneralInventory(values);
    }

    private void toggleTrainerGimmickPresentation() {
        // Sync before the toggle so pending field edits survive the init() rebuild.
        syncTrainerFields();
        CobbleTrainerRound round = advancedRound();
        replaceAdvancedRound(round.withTrainerGimmick(round.trainerGimmick()
                .withShowInPresentation(!round.trainerGimmick().showInPresentation())));
        init();
    }

    private void setConditionMode(String mode) {
        CobbleTrainerRound value = advancedRound();
        replaceAdvancedRound(value.withConditions(new CobbleTrainerRound.ConditionGroup(mode, value.conditions().list())));
    }

    private void setConditionType(String nextType) {
        // Changing the type resets op, key and value to that type's defaults, since the old ones
        // may not apply.
        String type = CobbleTrainerRuleSchema.normalizeConditionType(nextType);
        replaceSelectedCondition(new CobbleTrainerRound.Condition(
                type,
                CobbleTrainerRuleSchema.conditionDefaultOp(type),
                CobbleTrainerRuleSchema.defaultConditionKey(type),
                CobbleTrainerRuleSchema.defaultConditionValue(type)
        ));
    }

    private void setConditionOp(String nextOp) {
        CobbleTrainerRound.Condition value = selectedCondition();
        String type = CobbleTrainerRuleSchema.normalizeConditionType(value.type());
        replaceSelectedCondition(new CobbleTrainerRound.Condition(
                type,
                CobbleTrainerRuleSchema.validConditionOp(type, nextOp),
                value.key(),
                value.value().isBlank() ? CobbleTrainerRuleSchema.defaultConditionValue(type) : value.value()
        ));
    }

    private void setConditionKey(String key) {
        CobbleTrainerRound.Condition value = selectedCondition();
        replaceSelectedCondition(new CobbleTrainerRound.Condition(value.type(), value.op(), key, value.value()));
    }

    private void replaceSelectedCondition(CobbleTrainerRound.Condition next) {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
        if (values.isEmpty()) {
            return;
        }
        // Re-clamped because the list may have shrunk since the index was chosen.
        selectedConditionIndex = clamp(selectedConditionIndex, 0, values.size() - 1);
        conditionLabels.replaceChecked(values.get(selectedConditionIndex), next);
        values.set(selectedConditionIndex, next);
        replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
    }

    private void setRewardMode(String mode) {
        CobbleTrainerRound value = advancedRound();
        CobbleTrainerRound.RewardGroup group = value.rewards();
        replaceAdvancedRound(value.withRewards(new CobbleTrainerRound.RewardGroup(mode, group.grantPolicy(), group.list())));
    }

    private void setRewardPolicy(String policy) {
        CobbleTrainerRound value = advancedRound();
        CobbleTrainerRound.RewardGroup group = value.rewards();
        replaceAdvancedRound(value.withRewards(new CobbleTrainerRound.RewardGroup(group.mode(), policy, group.list())));
    }

    private void setRewardType(String nextType) {
        String type = CobbleTrainerRuleSchema.normalizeRewardType(nextType);
        // A round may hold only one dialogue after-action. Re-typing a reward that is already
        // dialogue is still allowed, because it replaces itself rather than adding a second.
        if ("dialogue".equals(type)
                && !"dialogue".equals(selectedReward().type())
                && advancedRound().afterActions().list().stream().anyMatch(value -> "dialogue".equals(value.type()))) {
            status = tr("message.cobble_npc.after_actions.one_dialogue").getString();
            return;
        }
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                type,
                CobbleTrainerRuleSchema.rewardDefaultOp(type),
                CobbleTrainerRuleSchema.defaultRewardKey(type),
                CobbleTrainerRuleSchema.defaultRewardValue(type),
                selectedReward().chance(),
                "return_to_heal".equals(type) ? "loss" : selectedReward().when()
        ));
    }

    private void setRewardWhen(String when) {
        CobbleTrainerRound.Reward value = selectedReward();
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                value.type(),
                value.op(),
                value.key(),
                value.value(),
                value.chance(),
                CobbleTrainerRuleSchema.normalizeAfterActionWhen(when),
                value.itemComponentsSnbt()
        ));
    }

    private void setRewardOp(String nextOp) {
        CobbleTrainerRound.Reward value = selectedReward();
        String type = CobbleTrainerRuleSchema.normalizeRewardType(value.type());
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                type,
                CobbleTrainerRuleSchema.validRewardOp(type, nextOp),
                value.key(),
                value.value().isBlank() ? CobbleTrainerRuleSchema.defaultRewardValue(type) : value.value(),
                value.chance(),
                value.when(),
                value.itemComponentsSnbt()
        ));
    }

    private void setRewardKey(String key) {
        CobbleTrainerRound.Reward value = selectedReward();
        replaceSelectedReward(new CobbleTrainerRound.Reward(
                value.type(),
                value.op(),
                key,
                value.value(),
                value.chance(),
                value.when(),
                key.equals(value.key()) ? value.itemComponentsSnbt() : ""
        ));
    }

    private void replaceSelectedReward(CobbleTrainerRound.Reward next) {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
        if (values.isEmpty()) {
            return;
        }
        selectedRewardIndex = clamp(selectedRewardIndex, 0, values.size() - 1);
        rewardLabels.replaceChecked(values.get(selectedRewardIndex), next);
        values.set(selectedRewardIndex, next);
        replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
    }

    private void replaceAdvancedRound(CobbleTrainerRound round) {
        // Called for its side effect: it seeds a round when the list is empty and clamps
        // activeRoundIndex, so the get and set below stay in range.
        advancedRound();
        // Both label lists receive the round still in the slot together with its replacement, so
        // these calls must run before rounds.set overwrites it.
        roundLabels.replaceChecked(rounds.get(activeRoundIndex), round);
        dialogueRoundLabels.replaceChecked(rounds.get(activeRoundIndex), round);
        rounds.set(activeRoundIndex, round);
        // format and cachedAiSkill mirror the active round and are refreshed on every replacement.
        format = round.format();
        cachedAiSkill = round.aiSkill();
    }

    private void syncAdvancedFields() {
        syncTrainerFields();
    }

    /**
     * Writes text boxes back into the model, but only in the trainer category and only for the
     * active section. Dialogue and presentations have no boxes to read.
     */
    private void syncTrainerFields() {
        if (editorCategory != EditorCategory.TRAINER) {
            return;
        }
        switch (trainerSection) {
            case GENERAL -> currentName();
            case ENCOUNTER -> syncEncounterFields();
            case FEEDBACK -> syncDetectionFeedbackFields();
            case ROUNDS -> syncRoundFields();
            case CONDITIONS -> syncConditionFields();
            case REWARDS -> syncRewardFields();
            case DIALOGUE, PRESENTATIONS -> {
            }
        }
    }

    private void syncEncounterFields() {
        CobbleTrainerOptions.Trigger trigger = trainerOptions.trigger();
        CobbleTrainerOptions.Chase chase = trainerOptions.chase();
        CobbleTrainerOptions.BattlePositioning positioning = trainerOptions.positioning();
        CobbleTrainerOptions.Rematch rematch = trainerOptions.rematch();
        // Each fieldInt and fieldFloat falls back to the current value, so an unparsable box
        // leaves that setting as it was.
        trigger = new CobbleTrainerOptions.Trigger(
                trigger.mode(),
                fieldInt(triggerInterval, trigger.checkIntervalTicks()),
                trigger.requireLineOfSight(),
                fieldFloat(visionDistance, trigger.visionDistance()),
                fieldFloat(visionAngle, trigger.visionAngle()),
                fieldFloat(triggerRadius, trigger.radius()),
                trigger.lockMovementUntilBattle()
        );
        chase = new CobbleTrainerOptions.Chase(
                chase.enabled(),
                fieldInt(chaseWalkingSpeed, chase.walkingSpeed()),
                fieldFloat(chaseStopDistance, chase.stopDistance()),
                fieldFloat(chaseMaxDistance, chase.maxDistance()),
                fieldInt(chaseDuration, chase.durationTicks()),
                chase.returnHome()
        );
        positioning = new CobbleTrainerOptions.BattlePositioning(
                positioning.enabled(),
                fieldFloat(battlePlayerDistance, positioning.playerDistance()),
                positioning.mode(),
                fieldFloat(battleOffsetX, positioning.offsetX()),
                fieldFloat(battleOffsetY, positioning.offsetY()),
                fieldFloat(battleOffsetZ, positioning.offsetZ()),
                new CobbleTrainerOptions.PokemonSendout(
                        positioning.pokemonSendout().enabled(),
                        fieldFloat(pokemonSendoutX, positioning.pokemonSendout().offsetX()),
                        fieldFloat(pokemonSendoutY, positioning.pokemonSendout().offsetY()),
                        fieldFloat(pokemonSendoutZ, positioning.pokemonSendout().offsetZ())
                )
        );
        rematch = new CobbleTrainerOptions.Rematch(
                rematch.enabled(),
                fieldInt(rematchMax, rematch.maxRematches()),
                Math.max(0, fieldInt(rematchStartRound, rematch.startRound() + 1) - 1),
                rematch.roundMode()
        );
        // Rebuilds the full options, carrying over detection feedback, cooldown, availability,
        // battle config, sound and presentations unchanged.
        trainerOptions = new CobbleTrainerOptions(
                trigger,
                trainerOptions.detectionFeedback(),
                chase,
                positioning,
                new CobbleTrainerOptions.EncounterPolicy(
                        rematch,
                        trainerOptions.cooldown(),
                        trainerOptions.encounterPolicy().availability(),
                        trainerOptions.encounterPolicy().entityAfterUse(),
                        trainerOptions.encounterPolicy().requireVisibleNpc()
                ),
                trainerOptions.battleConfig(),
                trainerOptions.battleSound(),
                trainerOptions.battlePresentations()
        );
    }

    private void syncDetectionFeedbackFields() {
        CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
        CobbleTrainerOptions.MarkerAppearance marker = value.markerAppearance();
        marker = new CobbleTrainerOptions.MarkerAppearance(
                fieldText(detectionMarkerColor, marker.color()),
                fieldFloat(detectionMarkerScale, marker.scale()),
                fieldFloat(detectionMarkerYOffset, marker.yOffset()),
                marker.textShadow(),
                fieldFloat(detectionMarkerDistance, marker.maxDistance()),
                fieldInt(detectionMarkerHoldTicks, marker.holdTicks())
        );
        setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(
                value.markerEnabled(),
                fieldText(detectionMarkerText, value.markerText()),
                fieldInt(detectionReactionTicks, value.reactionTicks()),
                marker,
                value.soundEnabled(),
                value.sound(),
                fieldFloat(detectionSoundVolume, value.volume()),
                fieldFloat(detectionSoundPitch, value.pitch())
        ));
    }

    private void setDetectionFeedback(CobbleTrainerOptions.DetectionFeedback feedback) {
        trainerOptions = trainerOptions.withDetectionFeedback(feedback);
    }

    private void syncRoundFields() {
        CobbleTrainerRound round = advancedRound();
        replaceAdvancedRound(round.withStartDelay(fieldInt(roundStartDelay, round.startDelayTicks())));
        CobbleTrainerOptions.Rematch rematch = trainerOptions.rematch();
        rematch = new CobbleTrainerOptions.Rematch(
                rematch.enabled(),
                fieldInt(rematchMax, rematch.maxRematches()),
                Math.max(0, fieldInt(rematchStartRound, rematch.startRound() + 1) - 1),
                rematch.roundMode()
        );
        trainerOptions = trainerOptions.withRematch(rematch);
        trainerOptions = trainerOptions.withCooldown(new CobbleTrainerOptions.Cooldown(
                fieldInt(trainerCooldownTicks, trainerOptions.cooldown().ticks()),
                trainerOptions.cooldown().scope()
        ));
    }

    private void syncConditionFields() {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
        // The boxes are null until the conditions section has been built. In that case, or with no
        // conditions, nothing is read.
        if (values.isEmpty() || conditionKey == null) {
            return;
        }
        selectedConditionIndex = clamp(selectedConditionIndex, 0, values.size() - 1);
        CobbleTrainerRound.Condition current = values.get(selectedConditionIndex);
        // The type is normalized and the op checked against it, so stale or unknown values are
        // corrected on every sync.
        String type = CobbleTrainerRuleSchema.normalizeConditionType(current.type());
        String op = CobbleTrainerRuleSchema.validConditionOp(type, current.op());
        // Without a value box, the type's default value is stored rather than the previous one.
        String value = conditionValue == null ? CobbleTrainerRuleSchema.defaultConditionValue(type) : conditionValue.getValue();
        values.set(selectedConditionIndex, new CobbleTrainerRound.Condition(type, op, conditionKey.getValue(), value));
        conditionLabels.replaceChecked(current, values.get(selectedConditionIndex));
        replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(), values)));
    }

    private void syncRewardFields() {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
        // The reward boxes are null until the rewards section has been built. In that case, or
        // with no rewards, nothing is read.
        if (values.isEmpty() || rewardChance == null) {
            return;
        }
        selectedRewardIndex = clamp(selectedRewardIndex, 0, values.size() - 1);
        CobbleTrainerRound.Reward current = values.get(selectedRewardIndex);
        String type = CobbleTrainerRuleSchema.normalizeRewardType(current.type());
        String op = CobbleTrainerRuleSchema.validRewardOp(type, current.op());
        String value = rewardValue == null ? CobbleTrainerRuleSchema.defaultRewardValue(type) : rewardValue.getValue();
        // Without a key box, the existing key is kept.
        String key = rewardKey == null ? current.key() : rewardKey.getValue();
        // Item components are kept only while the key is unchanged. Typing a different key clears
        // them, matching setRewardKey.
        values.set(selectedRewardIndex, new CobbleTrainerRound.Reward(type, op, key, value, fieldFloat(rewardChance, current.chance()), current.when(), key.equals(current.key()) ? current.itemComponentsSnbt() : ""));
        rewardLabels.replaceChecked(current, values.get(selectedRewardIndex));
        replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(round.rewards().mode(), round.rewards().grantPolicy(), values)));
    }

    private void switchTrainerSection(TrainerSection tab) {
        // Edits are saved under the section being left, before trainerSection changes which boxes
        // syncTrainerFields reads.
        syncTrainerFields();
        trainerSection = tab;
        init();
    }

}
