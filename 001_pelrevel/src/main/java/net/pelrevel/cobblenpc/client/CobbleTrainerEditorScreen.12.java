package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerDialogueMappings;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Trainer editor screen. Everything is laid out in editor coordinates and scaled by renderScale()
 * when drawn. At most one of the load or save-as overlay, the picker and the other modals takes
 * mouse input at a time; the layers beneath get an off-screen mouse.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final List<RuleRow> conditionRows = new ArrayList<>();
    private final List<RuleRow> rewardRows = new ArrayList<>();
    private final List<InlineLabel> inlineLabels = new ArrayList<>();
    private final List<SectionHeader> sectionHeaders = new ArrayList<>();
    private final List<VerticalDivider> verticalDividers = new ArrayList<>();
    private final EditorHoverTextController roundHoverText = new EditorHoverTextController();

    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();
    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
    private String status = "";
    private final List<AbstractWidget> loadBackdropWidgets = new ArrayList<>();
    private final List<AbstractWidget> loadModalWidgets = new ArrayList<>();
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean inspectorResizeDragging;
    private boolean statsEditorOpen;
    private boolean dialoguePickerOpen;
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private int partyActionsY;
    private int activeRoundIndex;
    /**
     * Both viewports start as EMPTY until rule rows are laid out.
     */
    private RuleListViewport conditionViewport = RuleListViewport.EMPTY;
    private RuleListViewport rewardViewport = RuleListViewport.EMPTY;
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
    private final DrmLabelList pickerLabels = new DrmLabelList();
    private final DrmLabelDocument dialogueMappingHelp = new DrmLabelDocument();
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerScroll;
    private int pickerPageIndex;
    private boolean moveFilterOpen;
    private final PokemonFilterFlyout pokemonFilters =
            new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private final DrmOptionFlyout dialogueScopeFlyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private EditBox jsonSearch;
    private EditBox pickerSearch;
    private Button pickerClose;
    private Button pickerApply;
    /**
     * Starts as an empty list rather than null, so the render loop can iterate it without a check.
     */
    private List<Button> presentationPathButtons = List.of();
    private Button pickerPrevious;
    private Button pickerNext;
    private Button moveFilterButton;
    private Button dialogueScopeButton;
    private Button dialogueClearButton;
    private Button dialogueApplyButton;
    private Button dialogueCancelButton;
    private EditBox visionDistance;
    private EditBox triggerRadius;
    private EditBox detectionMarkerColor;
    private EditBox chaseMaxDistance;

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

    private record Layout(int categoryX, int categoryW, int partyX, int partyW, int stageX, int stageW,
            int inspectorX, int inspectorW) {
    }

    private record TrainerBox(int x, int y, int width, int height) {
    }

    private record GeneralLayout(
            int x,
            int width,
            int rowWidth,
            int labelWidth,
            int identityY,
            int nameSourceY,
            int nameY,
            int presentationY,
            int generalInventoryY,
            int helpY,
            int dialogueHeaderY,
            int dialogueY,
            int statusY
    ) {
        /**
         * Controls start right after the label column. With x 20, labelWidth 90 and rowWidth 300,
         * controlX is 110 and controlWidth is 210.
         */
        private int controlX() {
            return x + labelWidth;
        }

        private int controlWidth() {
            return rowWidth - labelWidth;
        }
    }

    private record InlineLabel(int x, int y, int width, String key) {
    }

    private record SectionHeader(int x, int y, int width, String key) {
    }

    private record VerticalDivider(int x, int y, int height) {
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        // Converts the mouse into editor space so hit tests line up with the scaled drawing below.
        int editorMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int editorMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1f);
        renderEditor(context, editorMouseX, editorMouseY, delta);
        // Drawn inside the scaled pose so the choice menu shares editor coordinates with the
        // widgets it opens from.
        EditorChoiceMenu.render(this, context);
        context.pose().popPose();
    }

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        Layout layout = layout();
        DrmEditorUi.backdrop(context, screenWidth, screenHeight, -535817190);
        DrmEditorUi.mainPanel(context, 6, 6, screenWidth - 12, screenHeight - 12, -401138395);
        DrmEditorUi.topbarDivider(context, screenWidth);

        // Sits at the middle of the gap between the category and party columns. For example,
        // categoryX 10, categoryW 100 and partyX 130 put it at x 120. In the non-battle party view
        // it stops above the party action row; otherwise it runs to the bottom of the workspace.
        DrmEditorUi.verticalDivider(context, layout.categoryX() + layout.categoryW() + (layout.partyX() - layout.categoryX() - layout.categoryW()) / 2, 64, editorCategory == EditorCategory.POKEMON_PARTY && !isPokemonBattle() ? partyActionsY - 74 : screenHeight - 88);

        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.title"), layout.categoryX() + 10, 74, -7488513);
        if (editorCategory == EditorCategory.POKEMON_PARTY) {
            if (!isPokemonBattle()) {
                DrmEditorUi.horizontalDivider(context, layout.categoryX(), partyActionsY - 10, layout.partyX() + layout.partyW() - layout.categoryX());
            }
            drawWorkspaceDividers(context, layout, screenHeight);
            drawVerticalDividers(context);
            drawInlineLabels(context);
            DrmEditorUi.drawText(context, font, isPokemonBattle() ? tr("screen.cobble_npc.trainer.self_pokemon") : tr("screen.cobble_npc.trainer.party_round", activeRoundIndex + 1, rounds.size()), layout.partyX() + 10, 74, -7488513);
            if (isPokemonBattle()) {
                DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.advanced.round_indicator", activeRoundIndex + 1, rounds.size()), layout.partyX() + 10, 86, -5767312);
            }
            DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.preview"), layout.stageX() + 10, 74, -7488513);
            DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.pokemon_settings"), layout.inspectorX() + 12, 74, -7488513);

            drawInspector(context);
            drawPokemonPreview(context, layout);
        }
        if (editorCategory == EditorCategory.TRAINER) {
            drawTrainerCategory(context);
        }
        if (!status.isBlank()) labelRegions.draw(context, font, status, 20, screenHeight - 20, screenWidth - 40, 14, -11398);
        if (loadOpen || saveAsOpen) {
            // Backdrop widgets always get an off-screen mouse, so nothing behind the load or
            // save-as overlay looks hovered.
            for (AbstractWidget widget : loadBackdropWidgets) widget.render(context, -10_000, -10_000, delta);
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                // Starts a new label frame for the overlay layer before its labels are drawn.
                labelRegions.beginFrame();
                if (loadOpen) drawLoadOverlay(context, mouseX, mouseY);
                if (saveAsOpen) drawSaveAsOverlay(context);
                for (AbstractWidget widget : loadModalWidgets) widget.render(context, mouseX, mouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
            // The load and save-as overlays are exclusive. Pickers, modals, the drag marker and
            // hover text are skipped while either is open.
            return;
        }
        boolean colorPickerOpen = markerColorPicker.isOpen();
        // Clears focus while the color picker is open, so a text box behind it does not keep
        // keyboard focus.
        if (colorPickerOpen) setFocused(null);
        boolean dialogueModal = dialoguePickerOpen;
        boolean statsModal = statsEditorOpen;
        boolean confirmationModal = confirmation.isOpen();
        // With any picker or modal open, the base widgets get a far off-screen mouse so none of
        // them shows hover state under the overlay.
        super.render(context, pickerMode != PickerMode.NONE || colorPickerOpen || dialogueModal || statsModal || confirmationModal
                ? -10_000 : mouseX,
                pickerMode != PickerMode.NONE || colorPickerOpen || dialogueModal || statsModal || confirmationModal
                        ? -10_000 : mouseY, delta);
        if (editorCategory == EditorCategory.TRAINER
                && (trainerSection == TrainerSection.CONDITIONS || trainerSection == TrainerSection.REWARDS)) {
            drawRoundSelectorSelection(context);
        }
        if (pickerMode == PickerMode.NONE && !colorPickerOpen && !dialogueModal && !statsModal && !confirmationModal) drawDragMarker(context);
        if (pickerMode != PickerMode.NONE) {
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                labelRegions.beginFrame();
                // While the filter flyout is open, the picker and its buttons get an off-screen
                // mouse so only the flyout reacts to hover.
                drawPicker(context, moveFilterOpen ? -10_000 : mouseX, moveFilterOpen ? -10_000 : mouseY);
                if (moveFilterOpen) pokemonFilters.render(context, mouseX, mouseY, delta);
                int pickerMouseX = moveFilterOpen ? -10_000 : mouseX;
                int pickerMouseY = moveFilterOpen ? -10_000 : mouseY;
                if (pickerSearch != null) pickerSearch.render(context, pickerMouseX, pickerMouseY, delta);
                if (pickerClose != null) pickerClose.render(context, pickerMouseX, pickerMouseY, delta);
                if (presentationJsonPicker()) {
                    for (Button path : presentationPathButtons) path.render(context, pickerMouseX, pickerMouseY, delta);
                }
                if (pickerApply != null) pickerApply.render(context, pickerMouseX, pickerMouseY, delta);
                if (pickerPrevious != null) pickerPrevious.render(context, pickerMouseX, pickerMouseY, delta);
                if (pickerNext != null) pickerNext.render(context, pickerMouseX, pickerMouseY, delta);
                if (moveFilterButton != null) moveFilterButton.render(context, pickerMouseX, pickerMouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (markerColorPicker.isOpen()) {
            setFocused(null);
            // Pending batched draws are submitted first, so they end up beneath the color picker
            // instead of over it.
            context.flush();
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                markerColorPicker.render(context, font, screenWidth, screenHeight, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (dialogueModal) {
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                labelRegions.beginFrame();
                drawDialoguePicker(context, mouseX, mouseY);
                if (jsonSearch != null) jsonSearch.render(context, mouseX, mouseY, delta);
                if (dialogueScopeButton != null) dialogueScopeButton.render(context, mouseX, mouseY, delta);
                if (dialogueClearButton != null) dialogueClearButton.render(context, mouseX, mouseY, delta);
                if (dialogueApplyButton != null) dialogueApplyButton.render(context, mouseX, mouseY, delta);
                if (dialogueCancelButton != null) dialogueCancelButton.render(context, mouseX, mouseY, delta);
                dialogueScopeFlyout.render(context, font, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (statsModal) {
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                drawStatsEditor(context);
                renderStatsEditorWidgets(context, mouseX, mouseY, delta);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        if (confirmationModal) {
            // Confirmations are drawn after every other modal so they sit on top.
            DrmEditorUi.beginFlyout(context, screenWidth, screenHeight);
            try {
                confirmation.render(context, font, screenWidth, screenHeight, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        // The last argument is true whenever a choice menu, picker or modal covers the editor.
        DrmEditorUi.renderHover(roundHoverText, context, font, mouseX, mouseY, screenWidth, screenHeight,
                EditorChoiceMenu.active(this) || pickerMode != PickerMode.NONE || colorPickerOpen || dialogueModal || statsModal || confirmationModal);
    }

    private void drawTrainerCategory(GuiGraphics context) {
        TrainerBox box = trainerBox();
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.trainer"), box.x() + 14, box.y() + 16, -5767312);
        // The round number shown is 1-based. Index 0 of 3 rounds reads as round 1 of 3.
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.advanced.round_indicator", activeRoundIndex + 1, rounds.size()), box.x() + 190, box.y() + 16, -7488513);
        if (trainerSection == TrainerSection.CONDITIONS || trainerSection == TrainerSection.REWARDS) {
            drawRoundSelectorBar(context, box);
        }
        drawVerticalDividers(context);
        drawSectionHeaders(context);
        drawInlineLabels(context);
        switch (trainerSection) {
            case GENERAL -> {
                GeneralLayout layout = generalLayout(box);
                drawWrapped(context, tr("screen.cobble_npc.trainer.category.general_help"), layout.x(), layout.helpY(), layout.rowWidth(), 2, -5326907);
                drawDialogueLinkStatus(context, box);
            }
            case ENCOUNTER -> drawEncounterWarning(context, box);
            case FEEDBACK -> {
                if (detectionMarkerColor != null) {
                    CobbleTrainerOptions.MarkerAppearance fallback = trainerOptions.detectionFeedback().markerAppearance();
                    // Builds the swatch from the color typed in the box plus the stored scale,
                    // offset, shadow, distance and hold ticks, so it shows the edit before it is
                    // applied.
                    CobbleTrainerOptions.MarkerAppearance preview = new CobbleTrainerOptions.MarkerAppearance(detectionMarkerColor.getValue(), fallback.scale(), fallback.yOffset(), fallback.textShadow(), fallback.maxDistance(), fallback.holdTicks());
                    int swatchX = detectionMarkerColor.getX() + detectionMarkerColor.getWidth() + 6;
                    int swatchY = detectionMarkerColor.getY();
                    context.fill(swatchX, swatchY, swatchX + 18, swatchY + 18, preview.argbColor());
                    context.renderOutline(swatchX, swatchY, 18, 18, -9800055);
                }
                // In interaction trigger mode a different help text replaces the normal feedback
                // help.
                String helpKey = "interaction".equals(trainerOptions.trigger().mode()) ? "screen.cobble_npc.trainer.feedback.interaction_disabled" : "screen.cobble_npc.trainer.feedback.help";
                drawWrapped(context, tr(helpKey), box.x() + 18, box.y() + box.height() - 32, box.width() - 36, 2, -5326907);
            }
            case ROUNDS -> drawRoundRows(context);
            case DIALOGUE -> drawDialogueRoundMappings(context, box);
            case CONDITIONS -> {
                drawRuleHeadings(context, box, true);
                drawRuleRows(context, conditionRows, conditionViewport);
                drawEmptyRuleMessage(context, conditionViewport, true);
                CobbleTrainerRound.Condition condition = selectedCondition();
                CobbleTrainerRuleSchema.normalizeConditionType(condition.type());
            }
            case REWARDS -> {
                drawRuleHeadings(context, box, false);
                drawRuleRows(context, rewardRows, rewardViewport);
                drawEmptyRuleMessage(context, rewardViewport, false);
                CobbleTrainerRound.Reward reward = selectedReward();
                CobbleTrainerRuleSchema.normalizeRewardType(reward.type());
            }
            case PRESENTATIONS -> presentationPanel.render(context);
            default -> {
            }
        }
        drawDragMarker(context);
    }

    private void drawDialogueLinkStatus(GuiGraphics context, TrainerBox box) {
        GeneralLayout layout = generalLayout(box);
        String set = advancedRound().dialogue().beforeBattleSet();
        // A blank before-battle set counts as unmapped. A mapped set is shown with the path prefix
        // dialogue_sets/.
        Component active = set.isBlank()
                ? tr("screen.cobble_npc.trainer.dialogue.active_unmapped", activeRoundIndex + 1)
                : tr("screen.cobble_npc.trainer.dialogue.active_mapped", activeRoundIndex + 1, "dialogue_sets/" + set);
        labelRegions.draw(context, font, active, layout.x(), layout.statusY(), layout.rowWidth(), 12,
                set.isBlank() ? -5326907 : -7488513);
        // The mapped set only runs with the interaction trigger, so any other trigger mode adds a
        // warning line.
        if (!set.isBlank() && !"interaction".equals(trainerOptions.trigger().mode())) {
            labelRegions.draw(context, font, tr("screen.cobble_npc.trainer.dialogue.trigger_inactive"),
                    layout.x(), layout.statusY() + 14, layout.rowWidth(), 12,
                    -29556);
        }
    }

    private void drawDialogueRoundMappings(GuiGraphics context, TrainerBox box) {
        configureDialogueRoundLabels(box);
        // Drawn with an off-screen mouse, so the round labels show selection but no hover.
        dialogueRoundLabels.draw(context, font, activeRoundIndex, -10_000, -10_000);

        int width = box.width() - 36;
        // The list takes a third of the width, kept between 250 and 320. A width of 900 gives 300.
        // A width of 600 gives 200, raised to 250.
        int listW = Math.min(320, Math.max(250, width / 3));
        int detailX = box.x() + 18 + listW + 18;
        // The detail column fills the rest after an 18 px gap, up to 320. A width of 600 with a
        // 250 list leaves 332, which becomes 320.
        int detailW = Math.min(320, width - listW - 18);
        int y = box.y() + 244;
        List<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
        paragraphs.add(new DrmLabelDocument.Paragraph(
                tr("screen.cobble_npc.trainer.dialogue.summary",
                        CobbleTrainerDialogueMappings.mappedCount(rounds), rounds.size()),
                -11398));
        if (advancedRound().dialogue().mapped() && !"interaction".equals(trainerOptions.trigger().mode())) {
            paragraphs.add(new DrmLabelDocument.Paragraph(tr("screen.cobble_npc.trainer.dialogue.trigger_inactive"),
                    -29556));
        }
        // Height is held at 1 or more, so a short box never passes a zero or negative area.
        dialogueMappingHelp.content(font, detailX, y, detailW, Math.max(1, box.y() + box.height() - 22 - y), paragraphs);
        dialogueMappingHelp.draw(context, font);
    }

    private void drawEncounterWarning(GuiGraphics context, TrainerBox box) {
        CobbleTrainerOptions.Trigger trigger = trainerOptions.trigger();
        CobbleTrainerOptions.Chase chase = trainerOptions.chase();
        // No warning unless chase is enabled and the trigger is proximity-based rather than
        // interaction.
        if (!chase.enabled() || "interaction".equals(trigger.mode())) return;
        // Detection range is the vision distance in vision mode and the trigger radius in any
        // other mode. Both are read through fieldFloat with the edit box and the stored value.
        float detectionRange = "vision".equals(trigger.mode())
                ? fieldFloat(visionDistance, trigger.visionDistance())
                : fieldFloat(triggerRadius, trigger.radius());
        float chaseRange = fieldFloat(chaseMaxDistance, chase.maxDistance());
        // Warns only when the chase range is shorter than the detection range. For example, vision
        // 16 with chase 12 warns, and chase 16 does not.
        if (chaseRange >= detectionRange) return;
        drawWrapped(context, tr("screen.cobble_npc.trainer.advanced.chase_range_warning", chaseRange, detectionRange),
                box.x() + 18, box.y() + box.height() - 32, box.width() - 36, 2, -11398);
    }

    private void drawSectionHeaders(GuiGraphics context) {
        for (SectionHeader header : sectionHeaders) {
            DrmEditorUi.drawText(context, font, tr(header.key()), header.x(), header.y(), -5767312);
            // The rule starts 10 px after the header text, but never later than 8 px before the
            // header's right edge. Width 200 with 50 px of text gives lineX = x + 60 and a 140 px
            // rule.
            int lineX = header.x() + Math.min(header.width() - 8, font.width(tr(header.key())) + 10);
            DrmEditorUi.horizontalDivider(context, lineX, header.y() + 5, header.x() + header.width() - lineX);
        }
    }

    private void drawVerticalDividers(GuiGraphics context) {
        for (VerticalDivider divider : verticalDividers) {
            DrmEditorUi.thinVerticalDivider(context, divider.x(), divider.y(), divider.height());
        }
    }

    private void drawWorkspaceDividers(GuiGraphics context, Layout layout, int screenHeight) {
        int top = 64;
        int height = screenHeight - 88;
        DrmEditorUi.verticalDivider(context, layout.partyX() + layout.partyW() + (layout.stageX() - layout.partyX() - layout.partyW()) / 2, top, height);
        // This method has no mouse parameters, so the window cursor is turned into editor space:
        // divide by the GUI scale, then by the editor render scale.
        double mx = minecraft.mouseHandler.xpos() / minecraft.getWindow().getGuiScale() / renderScale();
        double my = minecraft.mouseHandler.ypos() / minecraft.getWindow().getGuiScale() / renderScale();
        // The resize bar is highlighted on hover only when normalLabelInput() allows it. The
        // dragging flag is passed on regardless.
        DrmEditorUi.resizeBar(context, layout.inspectorX() - 10, top, 8, height,
                normalLabelInput() && inside(mx, my, layout.inspectorX() - 10, top, 8, height), inspectorResizeDragging);
    }

    private void drawInlineLabels(GuiGraphics context) {
        for (InlineLabel label : inlineLabels) {
            // Width is held at 1 or more so a zero width still splits. With 3 lines and a line
            // height of 9, the block starts 9 px above label.y().
            List<FormattedCharSequence> lines = font.split(tr(label.key()), Math.max(1, label.width()));
            // Center the wrapped block vertically on the label's y.
            int y = label.y() - (lines.size() - 1) * font.lineHeight / 2;
            for (FormattedCharSequence line : lines) {
                DrmEditorUi.drawText(context, font, line, label.x(), y, -4668720);
                y += font.lineHeight;
            }
        }
    }

    private void pickerFiltersChanged() {
        // A filter change puts the scroll and page back to the first page of results and refreshes
        // the filter button label, since the old position may not exist in the new result set.
        pickerScroll = 0;
        pickerLabels.reset();
        pickerPageIndex = 0;
        invalidatePickerPage();
        if (moveFilterButton != null) moveFilterButton.setMessage(moveFilterText());
    }

    private boolean dialogueMappingInput() {
        // True only in the trainer category's dialogue section.
        return editorCategory == EditorCategory.TRAINER && trainerSection == TrainerSection.DIALOGUE;
    }
}
