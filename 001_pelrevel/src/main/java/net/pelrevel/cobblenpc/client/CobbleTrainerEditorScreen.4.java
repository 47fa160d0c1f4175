package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.cobblenpc.badge.BadgeConditions;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor screen for a trainer NPC: rounds, battle setup, gimmick, rematch, cooldown and per-round
 * conditions. Widgets are rebuilt by `init()`, so any state that must survive a rebuild lives in
 * fields.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * Identifies which kind of list row a drag started on.
     */
    private enum DragKind {
        NONE,
        ROUND,
        PARTY,
        CONDITION,
        REWARD,
        MOVE
    }

    /**
     * Bounds of the main editor panel that the widget layouts are placed within.
     */
    private record TrainerBox(int x, int y, int width, int height) {}

    private record RoundSelectorLayout(int x, int y, int width, int height, int summaryWidth) {}

    private record RoundSelectorButton(int index, int x, int y, int width, int height) {}

    private record SectionHeader(int x, int y, int width, String key) {}

    private record VerticalDivider(int x, int y, int height) {}

    /**
     * Layout records gathered while widgets are built and used to draw tabs, headers and dividers.
     */
    private final List<RoundSelectorButton> roundSelectorButtons = new ArrayList<>();
    private final List<SectionHeader> sectionHeaders = new ArrayList<>();
    private final List<VerticalDivider> verticalDividers = new ArrayList<>();
    private final EditorHoverTextController roundHoverText = new EditorHoverTextController();
    private CobbleTrainerData.PokemonSlot selfPokemon = CobbleTrainerData.PokemonSlot.defaults();
    private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private boolean enabled;
    private int activeRoundIndex;
    private int selectedConditionIndex;
    private RuleListViewport conditionViewport = RuleListViewport.EMPTY;
    private final DrmLabelList roundLabels = new DrmLabelList();
    private final DrmLabelList conditionLabels = new DrmLabelList();
    private int roundLabelsY;
    private EditBox rematchMax;
    private EditBox rematchStartRound;
    private EditBox trainerCooldownTicks;
    private EditBox roundStartDelay;
    private Button conditionTypeButton;
    private Button conditionOpButton;
    private EditBox conditionKey;
    private EditBox conditionValue;

    /** Builds the round list, battle setup, trainer gimmick, rematch and cooldown controls. */
    private void addRoundWidgets(TrainerBox box) {
        CobbleTrainerRound round = advancedRound();
        int x = box.x() + 18;
        int y = box.y() + 104;
        int width = box.width() - 36;
        // The round list takes a third of the width, clamped to 250–320 px; for example, a width
        // of 900 gives 300.
        int listW = Math.min(320, Math.max(250, width / 3));
        int detailX = x + listW + 18;
        // The detail column is capped at 540 px, even when more space is free.
        int detailW = Math.min(540, width - listW - 18);
        sectionHeaders.add(new SectionHeader(x, y - 24, listW, "screen.cobble_npc.trainer.section.round_order"));
        verticalDividers.add(new VerticalDivider(detailX - 9, y - 28, box.y() + box.height() - y - 12));
        LabelFlowLayout.Flow actions = LabelFlowLayout.actions(List.of(
                tr("screen.cobble_npc.trainer.advanced.add_round").getString(),
                tr("screen.cobble_npc.trainer.advanced.duplicate_round").getString(),
                tr("screen.cobble_npc.trainer.advanced.remove_round").getString()), x, y - 2, listW, 4, 40, 100, font::width);
        for (int i = 0; i < actions.cells().size(); i++) {
            // Effectively final copy of the loop index for the click lambda.
            int action = i;
            LabelFlowLayout.Cell cell = actions.cells().get(i);
            Button control = addRenderableWidget(DrmEditorUi.button(cell.x(), cell.y(), cell.width(), cell.height(),
                    tr(action == 0 ? "screen.cobble_npc.trainer.advanced.add_round"
                            : action == 1 ? "screen.cobble_npc.trainer.advanced.duplicate_round"
                            : "screen.cobble_npc.trainer.advanced.remove_round"), button -> {
                if (action == 0) {
                    addRound();
                } else if (action == 1) {
                    duplicateRound();
                } else {
                    removeRound();
                }
            }));
            // The remove action is enabled only when more than one round exists and at least one
            // round label is checked, so the last round can never be removed; add and duplicate
            // are always enabled. `&&` binds tighter than `||`, so regrouping this expression
            // changes which buttons are enabled.
            control.active = action != 2 || rounds.size() > 1 && roundLabels.anyChecked();
        }
        // Round labels begin 10 px below the last row of action buttons.
        roundLabelsY = actions.bottom() + 10;
        configureRoundLabels(box);
        roundLabels.bind(this, this::addRenderableWidget,
                tr("screen.cobble_npc.trainer.section.round_order"),
                index -> activateDragRow(DragKind.ROUND, index, null));

        int rowY = y;
        sectionHeaders.add(new SectionHeader(detailX, y - 24, detailW, "screen.cobble_npc.trainer.section.battle_setup"));
        // Two equal columns separated by a 24 px gap; the right column starts at `detailX + half +
        // 24`.
        int half = (detailW - 24) / 2;
        Button rules = addCompactValueButton(detailX, rowY, half, "screen.cobble_npc.battle_rules.edit",
                tr("screen.cobble_npc.common.edit"), button -> openBattleRules());
        DrmEditorUi.addHoverRegion(roundHoverText, rules,
                () -> tr("screen.cobble_npc.battle_rules.title"),
                () -> tr("screen.cobble_npc.round_rules.rules_help", activeRoundIndex + 1));
        if (isTrainerBattle()) {
            addCompactValueButton(detailX + half + 24, rowY, half, "screen.cobble_npc.setting.ai",
                    tr("screen.cobble_npc.battle_strategy.ai_tier." + round.trainerBrain().tuning().difficultyTier()),
                    button -> openBattleStrategyEditor());
            roundStartDelay = inlineField(detailX, rowY + 28, 96, 64, 8,
                    "screen.cobble_npc.trainer.advanced.start_delay", Integer.toString(round.startDelayTicks()));
            addCompactValueButton(detailX + half + 24, rowY + 28, half, "screen.cobble_npc.setting.round_party",
                    tr("screen.cobble_npc.setting.pokemon_count", round.party().size()),
                    button -> editAdvancedRoundParty());
        } else {
            roundStartDelay = inlineField(detailX, rowY + 28, 96, 64, 8,
                    "screen.cobble_npc.trainer.advanced.start_delay", Integer.toString(round.startDelayTicks()));
            addCompactValueButton(detailX + half + 24, rowY, half, "screen.cobble_npc.setting.round_pokemon",
                    tr("screen.cobble_npc.setting.pokemon_settings"), button -> editAdvancedRoundParty());
        }
        if (isTrainerBattle()) {
            TrainerGimmick gimmick = round.trainerGimmick();
            int gimmickY = rowY + 84;
            sectionHeaders.add(new SectionHeader(detailX, gimmickY - 24, detailW, "screen.cobble_npc.trainer.section.trainer_gimmick"));
            Button equipment = addCompactValueButton(detailX, gimmickY, half,
                    "screen.cobble_npc.round_rules.equipment", trainerGimmickTypeLabel(gimmick.type()),
                    button -> openPicker(PickerMode.TRAINER_GIMMICK_TYPE, detailX, gimmickY, -1));
            Button item = addCompactValueButton(detailX + half + 24, gimmickY, half,
                    "screen.cobble_npc.setting.key_item",
                    Component.literal(displayValue(itemLabel(gimmick.keyItem()))),
                    button -> openPicker(PickerMode.TRAINER_GIMMICK_ITEM,
                            detailX + half + 24, gimmickY, -1));
            Button show = addSwitch(detailX, gimmickY + 28, half,
                    tr("screen.cobble_npc.trainer.gimmick.show_in_presentation"),
                    gimmick::showInPresentation, button -> toggleTrainerGimmickPresentation());
            // The key item and presentation switch can be used only while the gimmick is enabled.
            item.active = gimmick.enabled();
            show.active = gimmick.enabled();
            // These suppliers call `advancedRound()` at hover time, so the text follows the
            // current round instead of the round captured at build time.
            DrmEditorUi.addHoverRegion(roundHoverText, equipment,
                    () -> tr("screen.cobble_npc.round_rules.equipment"),
                    () -> BattleRuleGimmickSummary.status(advancedRound().trainerGimmick(),
                            advancedRound().effectiveBattleConfig(trainerOptions.battleConfig()).rules(),
                            generalInventory));
            DrmEditorUi.addHoverRegion(roundHoverText, item,
                    () -> tr("screen.cobble_npc.setting.key_item"),
                    () -> tr("screen.cobble_npc.round_rules.key_help"));
        }

        CobbleTrainerOptions.Rematch rematch = trainerOptions.rematch();
        // The rematch section moves down 180 px when the trainer gimmick section is shown above
        // it, and 84 px otherwise.
        int rematchY = rowY + (isTrainerBattle() ? 180 : 84);
        sectionHeaders.add(new SectionHeader(detailX, rematchY - 24, detailW, "screen.cobble_npc.trainer.section.rematch_policy"));
        addSwitch(detailX, rematchY, 168, tr("screen.cobble_npc.trainer.advanced.rematch"),
                rematch::enabled, button -> toggleRematch());
        addCompactValueButton(detailX + half + 24, rematchY, half, "screen.cobble_npc.setting.round_mode",
                roundModeLabel(rematch.roundMode()), button -> openPicker(PickerMode.ROUND_MODE,
                        detailX + half + 24, rematchY, -1));
        rematchMax = inlineField(detailX, rematchY + 28, 96, 64, 6,
                "screen.cobble_npc.trainer.advanced.max_rematches", Integer.toString(rematch.maxRematches()));
        rematchStartRound = inlineField(detailX + half + 24, rematchY + 28, 96, 64, 3,
                "screen.cobble_npc.trainer.advanced.start_round", Integer.toString(rematch.startRound() + 1));
        // The rematch number fields stay visible but are disabled while rematch is off.
        rematchMax.active = rematch.enabled();
        rematchStartRound.active = rematch.enabled();

        int cooldownY = rematchY + 84;
        sectionHeaders.add(new SectionHeader(detailX, cooldownY - 24, detailW, "screen.cobble_npc.trainer.section.cooldown"));
        trainerCooldownTicks = inlineField(detailX, cooldownY, 120, 76, 7,
                "screen.cobble_npc.trainer.advanced.cooldown_ticks", Integer.toString(trainerOptions.cooldown().ticks()));
        addCompactChoiceButton(detailX + half + 24, cooldownY, half,
                "screen.cobble_npc.trainer.cooldown_scope_label",
                cooldownScopeLabel(trainerOptions.cooldown().scope()), button -> {
            // Copies the typed field values into the options first, because the `init()` call in
            // the callback rebuilds every widget and would otherwise drop unsaved edits.
            syncAdvancedFields();
            EditorChoiceMenu.open(this, font, List.of(
                    new EditorChoiceMenu.Option("player", cooldownScopeLabel("player").getString()),
                    new EditorChoiceMenu.Option("npc", cooldownScopeLabel("npc").getString())),
                    trainerOptions.cooldown().scope(), editorWidth(), editorHeight(), renderScale(), value -> {
                // Replaces only the scope; the tick count is carried over from the current
                // cooldown.
                trainerOptions = trainerOptions.withCooldown(new CobbleTrainerOptions.Cooldown(
                        trainerOptions.cooldown().ticks(), value));
                // Rebuilds the screen so the scope button shows the new value.
                init();
            });
        });
    }

    /** Builds one tab button per round, creating a default round when none exist. */
    private void addRoundSelectorWidgets(TrainerBox box) {
        // Guarantees at least one round, so the clamp below always has an upper bound of zero or
        // more.
        if (rounds.isEmpty()) {
            rounds.add(isPokemonBattle()
                    ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults())
                    : CobbleTrainerRound.defaults());
        }
        // Keeps the active round valid after rounds are removed or reordered.
        activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
        RoundSelectorLayout selector = roundSelectorLayout(box);
        int count = rounds.size();
        int gap = 2;
        int available = selector.width() - 16;
        // Splits the width left after the gaps evenly across the tabs, then limits each tab to
        // 24–36 px. For example, a 216 px selector leaves 200 px; with 4 rounds (200 - 6) / 4 =
        // 48, capped to 36. With 10 rounds (200 - 18) / 10 = 18, raised to 24, and 10 × 24 + 9 × 2
        // = 258 px is wider than the 200 px available.
        int buttonWidth = Math.min(36, Math.max(24, (available - gap * (count - 1)) / count));
        int buttonX = selector.x() + 8;
        for (int i = 0; i < count; i++) {
            int index = i;
            int x = buttonX + i * (buttonWidth + gap);
            boolean selected = index == activeRoundIndex;
            addButton(x, selector.y() + 29, buttonWidth,
                    tr(selected ? "screen.cobble_npc.trainer.advanced.round_tab.selected" : "screen.cobble_npc.trainer.advanced.round_tab", index + 1),
                    button -> selectMappedRound(index));
            roundSelectorButtons.add(new RoundSelectorButton(index, x, selector.y() + 29, buttonWidth, 20));
        }
    }

    /** Builds the condition list and the editor for the selected condition, with its key picker shortcuts. */
    private void addConditionWidgets(TrainerBox box) {
        CobbleTrainerRound round = advancedRound();
        List<CobbleTrainerRound.Condition> values = round.conditions().list();
        // The `Math.max(0, …)` keeps the upper bound at 0 for an empty list, so the index never
        // becomes -1.
        selectedConditionIndex = clamp(selectedConditionIndex, 0, Math.max(0, values.size() - 1));
        int x = box.x() + 18;
        int y = box.y() + 146;
        int width = box.width() - 36;
        // The condition list takes a third of the width, clamped to 180–250 px.
        int listW = Math.min(250, Math.max(180, width / 3));
        int editorX = x + listW + 16;
        int editorW = Math.min(400, width - listW - 16);
        addCompactChoiceButton(x, y, listW, "screen.cobble_npc.setting.condition_mode",
                conditionModeLabel(round.conditions().mode()), button -> openPicker(PickerMode.CONDITION_MODE, x, y, -1));
        addButton(x, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.add_rule"), button -> addRule(true));
        Button remove = addButton(x + 72, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.remove_rule"), button -> removeRule(true));
        // Remove is enabled only when at least one rule label is checked.
        remove.active = conditionLabels.anyChecked();
        verticalDividers.add(new VerticalDivider(editorX - 8, y + 34, box.y() + box.height() - y - 58));
        conditionViewport = ruleListViewport(box, x, y + 58, listW);
        configureRuleLabels(true);
        conditionLabels.bind(this, this::addRenderableWidget,
                tr("screen.cobble_npc.trainer.advanced.condition_list"),
                index -> activateDragRow(DragKind.CONDITION, index, null));
        // With no conditions, only the mode, add and remove controls and the list are built; the
        // detail editor is skipped.
        if (values.isEmpty()) {
            return;
        }
        CobbleTrainerRound.Condition value = values.isEmpty()
                ? new CobbleTrainerRound.Condition("tag", "has", "", "")
                : values.get(selectedConditionIndex);
        // The type is normalized first because the valid operations depend on it; the op is then
        // checked against that type.
        String type = CobbleTrainerRuleSchema.normalizeConditionType(value.type());
        String op = CobbleTrainerRuleSchema.validConditionOp(type, value.op());
        int detailY = y;
        int half = Math.min(280, editorW);
        conditionTypeButton = addCompactChoiceButton(editorX, detailY, half,
                "screen.cobble_npc.setting.rule_type", ruleTypeLabel(type),
                button -> openPicker(PickerMode.CONDITION_TYPE, editorX, detailY, -1));
        conditionOpButton = addCompactValueButton(editorX, detailY + 28, half,
                "screen.cobble_npc.setting.operation", ruleOpLabel(op), button -> chooseConditionOp(editorX, detailY + 28));
        int labelW = 96;
        // The key field fills the space left after the label and the 64 px find button plus
        // spacing, limited to 130–280 px.
        int keyW = Math.min(280, Math.max(130, editorW - labelW - 76));
        conditionKey = inlineField(editorX, detailY + 56, labelW, keyW,
                256, conditionKeyLabel(type), value.key());
        PickerMode keyPicker = conditionKeyPicker(type);
        // A find button is added when the type has a picker, is a quest condition, or is a badge
        // condition.
        if (keyPicker != PickerMode.NONE || isFtbCondition(type) || BadgeConditions.TYPES.contains(type)) {
            Button find = addContentButton(conditionKey.getX() + keyW + 8, detailY + 56,
                    64, EditorControlUi.findLabel(tr("screen.cobble_npc.trainer.advanced.find")), button -> {
                        if (BadgeConditions.TYPES.contains(type)) {
                            // Saves the current key and value before the badge picker opens; the
                            // callback calls `init()` after writing the chosen id.
                            syncConditionFields();
                            BadgeClient.openPicker(this, value.key(),
                                    type.equals("cobble_npc:badge_set_complete") || type.equals("cobble_npc:badge_count")
                                            ? "set" : type.equals("cobble_npc:trophy_owned") ? "trophy" : "badge", id -> {
                                        conditionKey.setValue(id);
                                        syncConditionFields();
                                        init();
                                    });
                        } else if (isFtbCondition(type)) {
                            openQuestPicker(true);
                        } else {
                            openPicker(keyPicker,
                                    conditionKey.getX() + keyW + 8, detailY + 56, -1);
                        }
                    });
            // Quest conditions need the quest compatibility layer loaded on the client; other
            // pickers stay enabled.
            find.active = !isFtbCondition(type) || QuestCompatClientService.isLoaded();
        }
        // The value field appears only when the type and op take a value.
        if (CobbleTrainerRuleSchema.conditionNeedsValue(type, op)) {
            conditionValue = inlineField(editorX, detailY + 84, labelW,
                    "stored".equals(type) ? Math.min(220, editorW - labelW) : 92, 512,
                    conditionValueLabel(type), value.value());
        }
    }

}
