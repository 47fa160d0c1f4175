package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client editor screen for a trainer NPC. It keeps local drafts of the appearance, options, battle
 * settings and stat values, and draws the flyouts and pickers over the editor.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * The order here is the row order everywhere in the stats editor. Index i picks the IV/EV
     * draft, the text field, the result row and the translation suffix, so all must stay six long
     * and in this order.
     */
    private static final String[] STAT_KEYS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};

    private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private String battleType;
    private String format;
    private String cachedNameSource = "profile";
    private int cachedAiSkill = 3;
    private String loadJsonKind = "cobble_npc:trainer";
    private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
    private String presentationProfile = "presets/vs_trainer.json";

    private final PokemonInspectorData inspectorData = new PokemonInspectorData();
    private final DrmLabelDocument statsPreviewHelp = new DrmLabelDocument();
    private CobbleTrainerData.PokemonSlot statsOriginalSlot;
    private boolean statsIvCustom;
    private boolean statsEvCustom;
    /**
     * Drafts are kept as strings because they mirror the text fields and may hold unparseable
     * input. IVs start at the 31 maximum.
     */
    private final String[] statsIvDraft = {"31", "31", "31", "31", "31", "31"};
    /**
     * EVs start at zero, so a new custom draft uses none of the 510 budget.
     */
    private final String[] statsEvDraft = {"0", "0", "0", "0", "0", "0"};

    private int selectedDialogue;

    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelList dialogueLabels = new DrmLabelList();
    private int selectedJson;

    private PickerMode pickerMode = PickerMode.NONE;
    /**
     * -1 means no move slot is targeted. Both picker lookups bounds-check it before indexing the
     * move list.
     */
    private int pickerMoveSlot = -1;
    private Button statsIvModeButton;
    private Button statsEvModeButton;
    private Button statsIvZeroButton;
    private Button statsIvMaxButton;
    private Button statsEvClearButton;
    private Button statsApplyButton;
    private Button statsCancelButton;

    private final EditBox[] statsIvFields = new EditBox[6];
    private final EditBox[] statsEvFields = new EditBox[6];

    /**
     * Tells whether a picker option matches the value currently stored for the open picker. Modes
     * that don't use a Pokémon slot read from a defaults slot, so the selected Pokémon is never
     * consulted for them.
     */
    private boolean pickerSelected(String value) {
        var slot = pickerUsesPokemonSlot() ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        return switch (pickerMode) {
            case BATTLE_TYPE -> battleType.equals(value);
            case TRAINER_NAME_SOURCE -> cachedNameSource.equals(value);
            case FORMAT -> format.equals(value);
            case AI_SKILL -> Integer.toString(cachedAiSkill).equals(value);
            case SPECIES -> slot.species().equals(value);
            case FORM -> slot.form().equals(value);
            // Aspects are stored as one comma-separated string, so each part is trimmed and
            // compared on its own. An empty aspects string splits into a single empty entry, so
            // only an empty value can match.
            case ASPECT -> List.of(slot.aspects().split(","))
                    .stream().map(String::trim).anyMatch(value::equals);
            case GENDER -> slot.gender().equals(value);
            case NATURE -> slot.nature().equals(value);
            case ABILITY -> slot.ability().equals(value);
            // An out-of-range move slot counts as no match rather than throwing.
            case MOVE -> pickerMoveSlot >= 0 && pickerMoveSlot < slot.moves().size()
                    && slot.moves().get(pickerMoveSlot).equals(value);
            case POKEBALL -> slot.pokeball().equals(value);
            case HELD_ITEM -> slot.heldItem().equals(value);
            case TRIGGER_MODE -> trainerOptions.trigger().mode().equals(value);
            case ROUND_MODE -> trainerOptions.rematch().roundMode().equals(value);
            case ROUND_AI -> Integer.toString(advancedRound().aiSkill()).equals(value);
            case TRAINER_GIMMICK_TYPE -> advancedRound().trainerGimmick().type().equals(value);
            case TRAINER_GIMMICK_ITEM -> advancedRound().trainerGimmick().keyItem().equals(value);
            case CONDITION_MODE -> advancedRound().conditions().mode().equals(value);
            // The stored type is normalized before comparing, so a non-canonical spelling still
            // highlights its option. pickerCurrentValue returns the raw type instead.
            case CONDITION_TYPE -> CobbleTrainerRuleSchema.normalizeConditionType(selectedCondition().type()).equals(value);
            case CONDITION_OP -> selectedCondition().op().equals(value);
            case CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT -> selectedCondition().key().equals(value);
            case REWARD_MODE -> advancedRound().rewards().mode().equals(value);
            case REWARD_POLICY -> advancedRound().rewards().grantPolicy().equals(value);
            case REWARD_TYPE -> CobbleTrainerRuleSchema.normalizeRewardType(selectedReward().type()).equals(value);
            case REWARD_WHEN -> selectedReward().when().equals(value);
            case REWARD_OP -> selectedReward().op().equals(value);
            case REWARD_ITEM, REWARD_SPECIES, REWARD_ADVANCEMENT, REWARD_CURRENCY -> selectedReward().key().equals(value);
            case PRESENTATION_PROFILE -> presentationProfile.equals(value);
            case MID_PRESENTATION_PROFILE -> presentationPanel.rule(trainerOptions.battlePresentations()).profile().equals(value);
            case DETECTION_SOUND -> trainerOptions.detectionFeedback().sound().equals(value);
            case APPEARANCE_POSE -> appearance.pose().equals(value);
            case APPEARANCE_ANIMATION -> appearance.animation().equals(value);
            // Covers NONE and any mode without a stored value, so nothing shows as selected.
            default -> false;
        };
    }

    /**
     * Returns the stored value for the open picker as a string. It returns the raw field, so
     * ASPECT gives the whole comma list and the type modes are not normalized.
     */
    private String pickerCurrentValue() {
        var slot = pickerUsesPokemonSlot() ? selectedPokemon() : CobbleTrainerData.PokemonSlot.defaults();
        return switch (pickerMode) {
            case BATTLE_TYPE -> battleType;
            case TRAINER_NAME_SOURCE -> cachedNameSource;
            case FORMAT -> format;
            case AI_SKILL -> Integer.toString(cachedAiSkill);
            case SPECIES -> slot.species();
            case FORM -> slot.form();
            case ASPECT -> slot.aspects();
            case GENDER -> slot.gender();
            case NATURE -> slot.nature();
            case ABILITY -> slot.ability();
            // Same bounds check as pickerSelected. A missing move slot yields an empty string.
            case MOVE -> pickerMoveSlot >= 0 && pickerMoveSlot < slot.moves().size()
                    ? slot.moves().get(pickerMoveSlot) : "";
            case POKEBALL -> slot.pokeball();
            case HELD_ITEM -> slot.heldItem();
            case TRIGGER_MODE -> trainerOptions.trigger().mode();
            case ROUND_MODE -> trainerOptions.rematch().roundMode();
            case ROUND_AI -> Integer.toString(advancedRound().aiSkill());
            case TRAINER_GIMMICK_TYPE -> advancedRound().trainerGimmick().type();
            case TRAINER_GIMMICK_ITEM -> advancedRound().trainerGimmick().keyItem();
            case CONDITION_MODE -> advancedRound().conditions().mode();
            case CONDITION_TYPE -> selectedCondition().type();
            case CONDITION_OP -> selectedCondition().op();
            case CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT -> selectedCondition().key();
            case REWARD_MODE -> advancedRound().rewards().mode();
            case REWARD_POLICY -> advancedRound().rewards().grantPolicy();
            case REWARD_TYPE -> selectedReward().type();
            case REWARD_WHEN -> selectedReward().when();
            case REWARD_OP -> selectedReward().op();
            case REWARD_ITEM, REWARD_SPECIES, REWARD_ADVANCEMENT, REWARD_CURRENCY -> selectedReward().key();
            case PRESENTATION_PROFILE -> presentationProfile;
            case MID_PRESENTATION_PROFILE -> presentationPanel.rule(trainerOptions.battlePresentations()).profile();
            case DETECTION_SOUND -> trainerOptions.detectionFeedback().sound();
            case APPEARANCE_POSE -> appearance.pose();
            case APPEARANCE_ANIMATION -> appearance.animation();
            default -> "";
        };
    }

    private void drawLoadOverlay(GuiGraphics context, int mouseX, int mouseY) {
        var layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        // The title depends on whether a single Pokémon or a whole trainer is being loaded.
        labelRegions.draw(
                context,
                font,
                tr(loadJsonKind.equals("cobble_npc:pokemon_itself")
                        ? "screen.cobble_npc.trainer.load_title.pokemon"
                        : "screen.cobble_npc.trainer.load_title.trainer"),
                layout.titleX(),
                layout.titleY(),
                layout.width() - 40,
                22,
                0xFFFFFFFF
        );
        // The shared label list is configured with false here and true in the dialogue picker,
        // each frame, before it is drawn.
        configureJsonLabels(false);
        jsonLabels.draw(context, font, selectedJson, mouseX, mouseY);
    }

    private void drawDialoguePicker(GuiGraphics context, int mouseX, int mouseY) {
        var layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        labelRegions.draw(context, font, tr("screen.cobble_npc.trainer.dialogue.picker_title"), layout.titleX(),
                layout.titleY(), layout.width() - 40, 22, 0xFFFFFFFF);
        configureJsonLabels(true);
        dialogueLabels.draw(context, font, selectedDialogue, mouseX, mouseY);
    }

    private void drawSaveAsOverlay(GuiGraphics context) {
        DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(),
                tr(isPokemonBattle()
                        ? "screen.cobble_npc.trainer.save_as_title.pokemon"
                        : "screen.cobble_npc.trainer.save_as_title.trainer"),
                tr("screen.cobble_npc.trainer.json_folder", jsonFolderForBattleType()));
    }

    /**
     * Three columns: IV fields, EV fields and before/after results. Width 480 gives (480 - 36 -
     * 48) / 3 = 132 px per column.
     */
    private void drawStatsEditor(GuiGraphics context) {
        StatsBox box = statsBox();
        EditorFlyoutUi.drawPanel(context, box.x(), box.y(), box.width(), box.height());
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.stats.title"),
                box.x() + 18, box.y() + 16, 0xFFFFFFFF);
        int gap = 24;
        int columnWidth = (box.width() - 18 * 2 - gap * 2) / 3;
        int leftX = box.x() + 18;
        int rightX = leftX + columnWidth + gap;
        int fieldY = box.y() + 100;
        // Dividers sit in the middle of each gap and run from under the title to past the sixth
        // row (fieldY + 6 * 24).
        DrmEditorUi.thinVerticalDivider(context, rightX - gap / 2, box.y() + 38,
                fieldY + 24 * 6 - box.y() - 38);
        DrmEditorUi.thinVerticalDivider(context, rightX + columnWidth + gap / 2, box.y() + 38,
                fieldY + 24 * 6 - box.y() - 38);
        DrmEditorUi.horizontalDivider(context, leftX, fieldY - 10, columnWidth);
        DrmEditorUi.horizontalDivider(context, rightX, fieldY - 10, columnWidth);
        for (int i = 0; i < STAT_KEYS.length; i++) {
            // Rows are 24 px apart. Labels are drawn 6 px above this y, at the row top.
            int y = fieldY + i * 24 + 6;
            DrmEditorUi.drawRowLabel(context, font, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]),
                    leftX, y - 6, statsLabelWidth(), 18, 0xFFB8C2D0);
            DrmEditorUi.drawRowLabel(context, font, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]),
                    rightX, y - 6, statsLabelWidth(), 18, 0xFFB8C2D0);
            // Red outlines appear only in custom mode, for a value outside 0..31 (IV) or 0..252
            // (EV). Fields are null-checked because they may not exist yet.
            if (statsIvCustom && !statInRange(statsIvDraft[i], 31) && statsIvFields[i] != null) {
                context.renderOutline(statsIvFields[i].getX() - 1, statsIvFields[i].getY() - 1,
                        statsIvFields[i].getWidth() + 2, statsIvFields[i].getHeight() + 2, 0xFFFF6060);
            }
            if (statsEvCustom && !statInRange(statsEvDraft[i], 252) && statsEvFields[i] != null) {
                context.renderOutline(statsEvFields[i].getX() - 1, statsEvFields[i].getY() - 1,
                        statsEvFields[i].getWidth() + 2, statsEvFields[i].getHeight() + 2, 0xFFFF6060);
            }
        }
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.stats.iv.range"),
                leftX, box.y() + box.height() - 54, 0xFFAEB7C5);
        // A negative total is shown as a dash for both the total and the remainder. Otherwise the
        // remainder is 510 - total: 252 + 252 + 4 = 508 leaves 2.
        int evTotal = statsEvTotal();
        // The budget turns red only in custom EV mode, when the total is negative or over 510.
        int totalColor = statsEvCustom && (evTotal < 0 || evTotal > 510) ? 0xFFFF6060 : 0xFFA7FF70;
        labelRegions.draw(context, font,
                PokemonInspectorData.tr("ev_budget",
                        evTotal < 0 ? "—" : Integer.toString(evTotal),
                        evTotal < 0 ? "—" : Integer.toString(510 - evTotal)),
                rightX, box.y() + box.height() - 54, columnWidth, 18, totalColor);
        drawStatsResults(context, box, columnWidth, rightX + columnWidth + gap, fieldY);
        if (!statsDraftValid()) {
            DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.trainer.stats.invalid"),
                    box.x() + box.width() / 2, box.y() + box.height() - 44, 0xFFFF7878);
        }
    }

    /**
     * Before is the unedited slot. After is computed only from a valid draft, using random IVs and
     * default EVs for whichever side is not custom.
     */
    private void drawStatsResults(GuiGraphics context, StatsBox box, int columnWidth, int resultX, int fieldY) {
        DrmEditorUi.drawText(context, font, PokemonInspectorData.tr("before_after"),
                resultX, box.y() + 72, 0xFF8DBBFF);
        DrmEditorUi.horizontalDivider(context, resultX, fieldY - 10, columnWidth);
        PokemonInspectorData.Snapshot before = statsOriginalSlot == null
                ? null : inspectorData.stats(statsOriginalSlot);
        PokemonInspectorData.Snapshot after = null;
        if (statsDraftValid()) {
            var ivs = statsIvCustom
                    ? CobbleTrainerData.IndividualValues.custom(statDraftValue(statsIvDraft, 0),
                    statDraftValue(statsIvDraft, 1), statDraftValue(statsIvDraft, 2),
                    statDraftValue(statsIvDraft, 3), statDraftValue(statsIvDraft, 4),
                    statDraftValue(statsIvDraft, 5))
                    : CobbleTrainerData.IndividualValues.random();
            var evs = statsEvCustom
                    ? CobbleTrainerData.EffortValues.custom(statDraftValue(statsEvDraft, 0),
                    statDraftValue(statsEvDraft, 1), statDraftValue(statsEvDraft, 2),
                    statDraftValue(statsEvDraft, 3), statDraftValue(statsEvDraft, 4),
                    statDraftValue(statsEvDraft, 5))
                    : CobbleTrainerData.EffortValues.defaults();
            // The preview is built from a copy of the edited Pokémon carrying the draft IVs/EVs.
            after = inspectorData.stats(CobblePokemonSlotEditorModel.withStats(editingPokemon(), ivs, evs));
        }
        for (int i = 0; i < 6; i++) {
            String text = "—";
            int color = 0xFFFFFFFF;
            if (after != null) {
                var next = after.values().get(i);
                // Without an original slot the row shows only the new value. With no valid draft
                // it stays a white dash.
                text = (before == null ? "" : before.values().get(i).display() + " → ") + next.display();
                // A numeric delta is shown only when both values are exact. It compares mins, so
                // 150 → 154 shows "(+4)" in green and a drop shows in orange.
                if (before != null && before.values().get(i).exact() && next.exact()) {
                    int delta = next.min() - before.values().get(i).min();
                    if (delta != 0) {
                        text += " (" + (delta > 0 ? "+" : "") + delta + ")";
                        color = delta > 0 ? 0xFFA7FF70 : 0xFFFFB07A;
                    }
                }
            }
            labelRegions.draw(context, font, Component.literal(text),
                    resultX, fieldY + i * 24, columnWidth, 18, color);
        }
        var paragraphs = new ArrayList<DrmLabelDocument.Paragraph>();
        // The first value is the hp row. Its parity is reported only when HP is exact.
        if (after != null && after.values().getFirst().exact()) {
            paragraphs.add(new DrmLabelDocument.Paragraph(PokemonInspectorData.tr("hp_parity",
                    after.values().getFirst().display(),
                    PokemonInspectorData.tr(after.values().getFirst().min() % 2 == 0 ? "even" : "odd")),
                    0xFFA7FF70));
        }
        // The help line always follows, as an "unavailable" note when no preview could be built.
        paragraphs.add(new DrmLabelDocument.Paragraph(
                PokemonInspectorData.tr(after == null ? "unavailable" : "preview_help"), 0xFFB8C2D0));
        statsPreviewHelp.content(font, box.x() + 18, fieldY + 150, box.width() - 36, 58, paragraphs);
        statsPreviewHelp.draw(context, font);
    }

    /**
     * Every widget is null-checked because the stats widgets may not have been created.
     */
    private void renderStatsEditorWidgets(GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (EditBox field : statsIvFields) {
            if (field != null) field.render(context, mouseX, mouseY, delta);
        }
        for (EditBox field : statsEvFields) {
            if (field != null) field.render(context, mouseX, mouseY, delta);
        }
        Button[] buttons = {
                statsIvModeButton, statsEvModeButton, statsIvZeroButton, statsIvMaxButton,
                statsEvClearButton, statsApplyButton, statsCancelButton
        };
        for (Button button : buttons) {
            if (button != null) button.render(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Inclusive range 0..max. A negative result from strictStatValue, as for unreadable text,
     * fails the check.
     */
    private static boolean statInRange(String value, int max) {
        int parsed = strictStatValue(value);
        return parsed >= 0 && parsed <= max;
    }

    /**
     * Position and size of the stats flyout, shared by the drawing helpers.
     */
    private record StatsBox(int x, int y, int width, int height) {
    }
}
