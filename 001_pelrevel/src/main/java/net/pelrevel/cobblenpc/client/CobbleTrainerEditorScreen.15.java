package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Editor screen for a trainer: party Pokémon, rounds, dialogue, conditions, rewards and
 * presentations. Input is routed to the topmost open overlay first; each overlay swallows the
 * events it receives, so the panels underneath never see them.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private record Layout(int categoryX, int categoryW, int partyX, int partyW, int stageX, int stageW, int inspectorX,
            int inspectorW) {}
    private record PickerBox(int x, int y, int width, int height) {}
    private record DragRow(DragKind kind, int index, int x, int y, int width, int height) {}

    /**
     * Party of the round being edited. selectedSlot indexes into this list and must follow an
     * entry when it is reordered.
     */
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
    private final List<DragRow> dragRows = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private final PokemonPreviewOrbit previewOrbit = new PokemonPreviewOrbit();
    private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private int selectedSlot;
    private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
    private boolean loadOpen;
    private boolean saveAsOpen;
    private final DrmLabelDocument statsPreviewHelp = new DrmLabelDocument();
    private final DrmLabelDocument inspectorDetails = new DrmLabelDocument();
    private boolean inspectorResizeDragging;
    private double inspectorResizeOffset;
    private boolean statsEditorOpen;
    private boolean dialoguePickerOpen;
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private int activeRoundIndex;
    private int selectedConditionIndex;
    private int selectedRewardIndex;
    private int selectedDialogue;
    private boolean dialogueScrollbarDragging;
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList roundLabels = new DrmLabelList();
    private final DrmLabelList conditionLabels = new DrmLabelList();
    private final DrmLabelList rewardLabels = new DrmLabelList();
    private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelList dialogueLabels = new DrmLabelList();

    private final DrmLabelList pickerLabels = new DrmLabelList();
    private final DrmLabelDocument dialogueMappingHelp = new DrmLabelDocument();
    private boolean jsonScrollbarDragging;
    private DragKind dragKind = DragKind.NONE;
    /**
     * Both drag indices are -1 whenever dragKind is NONE; cancelDrag restores this state.
     */
    private int dragSourceIndex = -1;
    private int dragDropIndex = -1;
    private PickerMode pickerMode = PickerMode.NONE;
    private boolean moveFilterOpen;
    private final PokemonFilterFlyout pokemonFilters = new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private final DrmOptionFlyout dialogueScopeFlyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private EditBox jsonSearch;
    private EditBox pickerSearch;
    private Button pickerClose;
    private Button pickerApply;
    private List<Button> presentationPathButtons = List.of();
    private Button pickerPrevious;
    private Button pickerNext;
    private Button moveFilterButton;
    private Button dialogueScopeButton;
    private Button dialogueClearButton;
    private Button dialogueApplyButton;
    private Button dialogueCancelButton;
    private Button statsIvModeButton;
    private Button statsEvModeButton;
    private Button statsIvZeroButton;
    private Button statsIvMaxButton;
    private Button statsEvClearButton;
    private Button statsApplyButton;
    private Button statsCancelButton;
    /**
     * Six entries each, one per stat. Entries may be null before the widgets are built, and click
     * handling skips null or inactive fields.
     */
    private final EditBox[] statsIvFields = new EditBox[6];
    private final EditBox[] statsEvFields = new EditBox[6];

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

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The choice menu is tested before coordinates are scaled, so it receives raw window
        // coordinates.
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) {
            return true;
        }
        // Every hit test below works in editor space, so window coordinates are divided by the
        // render scale once here.
        double scaledMouseX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double scaledMouseY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        // An open confirmation is modal: it takes every click and nothing underneath reacts.
        if (confirmation.isOpen()) {
            return confirmation.mouseClicked(scaledMouseX, scaledMouseY, button, editorWidth(), editorHeight());
        }
        if (normalLabelInput() && editorCategory == EditorCategory.POKEMON_PARTY && button == 0) {
            Layout layout = layout();
            // The resize handle is an 8-wide strip ending 2 units left of the inspector column.
            // The grab offset is kept so the column edge does not jump to the pointer on the first
            // drag.
            if (inside(scaledMouseX, scaledMouseY, layout.inspectorX() - 10, 64, 8, editorHeight() - 88)) {
                inspectorResizeDragging = true;
                inspectorResizeOffset = scaledMouseX - layout.inspectorX();
                return true;
            }
            if (inspectorDetails.click(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
        }
        // The overlays are tested in a fixed order and each one returns. A click reaches only the
        // first open overlay in this list and never the editor behind it.
        if (statsEditorOpen) {
            return handleStatsEditorClick(scaledMouseX, scaledMouseY, button);
        }
        if (dialoguePickerOpen) {
            return handleDialoguePickerClick(scaledMouseX, scaledMouseY, button);
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.mouseClicked(scaledMouseX, scaledMouseY, button, editorWidth(), editorHeight());
        }
        if (pickerMode != PickerMode.NONE) {
            return handlePickerClick(scaledMouseX, scaledMouseY, button);
        }
        if (loadOpen) {
            // The label geometry is rebuilt before hit testing so clicks match what the load list
            // currently shows.
            configureJsonLabels(false);
            if (labelRegions.click(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
            if (jsonLabels.click(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
            int selected = jsonLabels.at(scaledMouseX, scaledMouseY);
            if (button == 0 && selected >= 0) {
                selectTrainerFile(selected);
                return true;
            }
            return super.mouseClicked(scaledMouseX, scaledMouseY, button);
        }
        if (normalLabelInput() && (labelRegions.click(scaledMouseX, scaledMouseY, button)
                || dialogueMappingInput() && dialogueMappingHelp.click(scaledMouseX, scaledMouseY, button))) {
            return true;
        }
        if (!loadOpen && !saveAsOpen && editorCategory == EditorCategory.POKEMON_PARTY) {
            Layout layout = layout();
            // Over the preview stage, left press starts orbiting the model and right press resets
            // the orbit.
            if (inside(scaledMouseX, scaledMouseY, layout.stageX() + 12, 92, layout.stageW() - 24, editorHeight() - 164)) {
                if (button == 0) {
                    previewOrbit.begin(scaledMouseX, scaledMouseY);
                    return true;
                }
                if (button == 1) {
                    previewOrbit.reset();
                    return true;
                }
            }
        }
        if (button == 0 && !loadOpen && !saveAsOpen) {
            if (editorCategory == EditorCategory.TRAINER && trainerSection == TrainerSection.PRESENTATIONS
                    && presentationPanel.click(scaledMouseX, scaledMouseY)) {
                // The presentation panel changes which widgets exist, so the screen is rebuilt
                // after a handled click.
                init();
                return true;
            }
            if (editorCategory == EditorCategory.TRAINER) {
                if (trainerSection == TrainerSection.DIALOGUE) {
                    // The round labels are configured against the current trainer box before
                    // testing, so hits use the current layout.
                    configureDialogueRoundLabels(trainerBox());
                    if (dialogueRoundLabels.click(scaledMouseX, scaledMouseY, button)) {
                        return true;
                    }
                    int labelIndex = dialogueRoundLabels.at(scaledMouseX, scaledMouseY);
                    if (labelIndex >= 0) {
                        selectDialogueRound(labelIndex);
                        return true;
                    }
                }
                DrmLabelList trainerLabels = trainerSection == TrainerSection.ROUNDS ? roundLabels
                        : trainerSection == TrainerSection.CONDITIONS ? conditionLabels
                        : trainerSection == TrainerSection.REWARDS ? rewardLabels : null;
                if (trainerLabels != null && trainerLabels.click(scaledMouseX, scaledMouseY, button)) {
                    return true;
                }
            }
            // Pressing on a reorderable row starts a drag; the release decides between reorder and select.
            for (DragRow row : dragRows) {
                if (inside(scaledMouseX, scaledMouseY, row.x(), row.y(), row.width(), row.height())) {
                    dragKind = row.kind();
                    dragSourceIndex = row.index();
                    dragDropIndex = row.index();
                    return true;
                }
            }
        }
        return super.mouseClicked(scaledMouseX, scaledMouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (confirmation.isOpen()) {
            // The confirmation receives scaled coordinates even though it is open, mirroring how
            // clicks reach it.
            confirmation.drag(mouseX / renderScale(), mouseY / renderScale(), button);
            return true;
        }
        if (inspectorResizeDragging && button == 0) {
            resizeInspector(mouseX / renderScale());
            return true;
        }
        if (statsEditorOpen
                && statsPreviewHelp.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.POKEMON_PARTY
                && inspectorDetails.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.TRAINER
                && trainerSection == TrainerSection.PRESENTATIONS
                && presentationPanel.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        if (dialogueScopeFlyout.isOpen()) {
            // The scope flyout only scrolls vertically, so only Y is passed.
            return dialogueScopeFlyout.mouseDragged(mouseY / renderScale());
        }
        double scaledMouseX = mouseX / renderScale();
        double scaledMouseY = mouseY / renderScale();
        if (loadOpen && jsonLabels.drag(scaledMouseX, scaledMouseY, button) || dialoguePickerOpen
                && dialogueLabels.drag(scaledMouseX, scaledMouseY, button)
                || pickerMode != PickerMode.NONE && (moveFilterOpen
                        ? pokemonFilters.drag(scaledMouseX, scaledMouseY, button)
                        : pickerLabels.drag(scaledMouseX, scaledMouseY, button))) {
            return true;
        }
        if (normalLabelInput() && (labelRegions.drag(scaledMouseX, scaledMouseY, button)
                || dialogueMappingInput() && dialogueMappingHelp.drag(scaledMouseX, scaledMouseY, button))) {
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.TRAINER) {
            if (trainerSection == TrainerSection.DIALOGUE && dialogueRoundLabels.drag(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
            DrmLabelList trainerLabels = trainerSection == TrainerSection.ROUNDS ? roundLabels
                    : trainerSection == TrainerSection.CONDITIONS ? conditionLabels
                    : trainerSection == TrainerSection.REWARDS ? rewardLabels : null;
            if (trainerLabels != null && trainerLabels.drag(scaledMouseX, scaledMouseY, button)) {
                return true;
            }
        }
        if (EditorChoiceMenu.drag(this, mouseY)) {
            return true;
        }
        // An orbit begun before an overlay opened is ended here, so the model cannot keep rotating
        // under an overlay.
        if (confirmation.isOpen() || statsEditorOpen || dialoguePickerOpen || markerColorPicker.isOpen()
                || pickerMode != PickerMode.NONE || loadOpen || saveAsOpen) {
            previewOrbit.end();
        }
        if (button == 0 && editorCategory == EditorCategory.POKEMON_PARTY && previewOrbit.drag(
                AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()))) {
            return true;
        }
        // The stats editor is modal, so remaining drags are swallowed rather than reaching the
        // panels behind it.
        if (statsEditorOpen) {
            return true;
        }
        if (button == 0 && dialogueScrollbarDragging) {
            updateDialogueScrollFromMouse(AddonEditorViewport.toEditorMouse(mouseY, renderScale()));
            return true;
        }
        if (button == 0 && jsonScrollbarDragging) {
            updateJsonScrollFromMouse(AddonEditorViewport.toEditorMouse(mouseY, renderScale()));
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                    AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button, editorWidth(), editorHeight());
        }
        if (button == 0 && dragKind != DragKind.NONE) {
            double pointerX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
            double pointerY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
            // Drop on the row under the pointer, otherwise on the vertically nearest row of the same kind.
            DragRow nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (DragRow row : dragRows) {
                if (row.kind() != dragKind) {
                    continue;
                }
                // The hit zone reaches 8 units above and below each row, so the gaps between rows
                // still count as that row.
                if (inside(pointerX, pointerY, row.x(), row.y() - 8, row.width(), row.height() + 16)) {
                    dragDropIndex = row.index();
                    return true;
                }
                // Measured against the row's vertical centre. For example, a row at y=100 with
                // height 20 has its centre at 110.
                double distance = Math.abs(pointerY - (row.y() + row.height() / 2.0));
                if (distance < nearestDistance) {
                    nearest = row;
                    nearestDistance = distance;
                }
            }
            // With no rows of the dragged kind, the drop index stays where it was (the source row
            // from the press).
            if (nearest != null) {
                dragDropIndex = nearest.index();
            }
            return true;
        }
        return super.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (confirmation.isOpen()) {
            confirmation.release(button);
            return true;
        }
        if (inspectorResizeDragging && button == 0) {
            inspectorResizeDragging = false;
            return true;
        }
        // Releases go to every draggable component, visible or not, so one that began a drag
        // always gets its release even after the view changed.
        if (statsPreviewHelp.release(button) || inspectorDetails.release(button)) {
            return true;
        }
        if (markerColorPicker.isOpen()) {
            markerColorPicker.mouseReleased(button);
            return true;
        }
        if (presentationPanel.release(button) || labelRegions.release(button)
                || dialogueMappingHelp.release(button)) {
            return true;
        }
        if (pokemonFilters.release(button)) {
            return true;
        }
        for (DrmLabelList labels : List.of(roundLabels, conditionLabels, rewardLabels, dialogueRoundLabels,
                jsonLabels, dialogueLabels, pickerLabels)) {
            if (labels.release(button)) {
                return true;
            }
        }
        if (dialogueScopeFlyout.isOpen()) {
            return dialogueScopeFlyout.mouseReleased();
        }
        if (EditorChoiceMenu.release(this)) {
            return true;
        }
        if (button == 0 && previewOrbit.end()) {
            return true;
        }
        if (statsEditorOpen) {
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return true;
        }
        if (button == 0 && dialogueScrollbarDragging) {
            dialogueScrollbarDragging = false;
            return true;
        }
        if (button == 0 && jsonScrollbarDragging) {
            jsonScrollbarDragging = false;
            return true;
        }
        if (button == 0 && dragKind != DragKind.NONE) {
            // Kind, source and target are copied out before cancelDrag resets them to NONE and -1.
            DragKind kind = dragKind;
            int source = dragSourceIndex;
            int target = dragDropIndex;
            // The source row is looked up now because the actions below call init and may change
            // the row list.
            DragRow sourceRow = dragRows.stream()
                    .filter(row -> row.kind() == kind && row.index() == source)
                    .findFirst()
                    .orElse(null);
            cancelDrag();
            // A release on the row it started from acts as a plain click on that row.
            if (source != target) {
                reorder(kind, source, target);
            } else {
                activateDragRow(kind, source, sourceRow);
            }
            return true;
        }
        return super.mouseReleased(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button);
    }

    /**
     * Treats a press and release on the same row as a click on that row.
     */
    private void activateDragRow(DragKind kind, int index, DragRow row) {
        switch (kind) {
            case ROUND -> {
                // Field edits are written back into the current round before another round is
                // loaded, or they would be lost.
                syncTrainerFields();
                // The index is clamped to the current number of rounds.
                activeRoundIndex = clamp(index, 0, rounds.size() - 1);
                loadActiveRound(activeRoundIndex);
                // Condition and reward selections point into the previous round, so they restart
                // at the first entry.
                selectedConditionIndex = 0;
                selectedRewardIndex = 0;
                init();
            }
            case PARTY -> selectSlot(index);
            case CONDITION -> {
                syncConditionFields();
                selectedConditionIndex = index;
                init();
            }
            case REWARD -> {
                syncRewardFields();
                selectedRewardIndex = index;
                init();
            }
            case MOVE -> {
                // The picker opens at the row's position. Without a row there is nowhere to anchor
                // it, so nothing opens.
                if (row != null) {
                    openPicker(PickerMode.MOVE, row.x(), row.y(), index);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each case first syncs the pending field edits, then moves the entry and makes the selection
     * follow it to the target index.
     */
    private void reorder(DragKind kind, int source, int target) {
        switch (kind) {
            case ROUND -> {
                syncTrainerFields();
                moveEntry(rounds, source, target);
                activeRoundIndex = target;
                loadActiveRound(activeRoundIndex);
            }
            case PARTY -> {
                syncSelectedSlot();
                moveEntry(party, source, target);
                selectedSlot = target;
                // The reordered party is written into the active round, and the preview is cleared
                // because a different Pokémon may now sit in the selected slot.
                saveActiveRound();
                preview.clear();
            }
            case CONDITION -> {
                syncConditionFields();
                CobbleTrainerRound round = advancedRound();
                // Conditions are copied into a new list and the group is rebuilt with its original
                // mode, so only the order changes.
                List<CobbleTrainerRound.Condition> values = new ArrayList<>(round.conditions().list());
                moveEntry(values, source, target);
                selectedConditionIndex = target;
                replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(
                        round.conditions().mode(), values)));
            }
            case REWARD -> {
                syncRewardFields();
                CobbleTrainerRound round = advancedRound();
                // The rebuilt reward group keeps the original mode and grant policy; only the
                // order of entries changes.
                List<CobbleTrainerRound.Reward> values = new ArrayList<>(round.rewards().list());
                moveEntry(values, source, target);
                selectedRewardIndex = target;
                replaceAdvancedRound(round.withRewards(new CobbleTrainerRound.RewardGroup(
                        round.rewards().mode(), round.rewards().grantPolicy(), values)));
            }
            case MOVE -> {
                syncLevel();
                CobbleTrainerData.PokemonSlot slot = editingPokemon();
                List<String> moves = new ArrayList<>(slot.moves());
                moveEntry(moves, source, target);
                // The slot is rebuilt with every field copied unchanged except the reordered move
                // list.
                replaceEditingPokemon(new CobbleTrainerData.PokemonSlot(
                        slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(), slot.level(),
                        slot.nature(), slot.ability(), moves, slot.pokeball(), slot.heldItem(), slot.ivs(),
                        slot.evs(), slot.battleMechanics()));
            }
            default -> {
            }
        }
        // Rebuilds the widgets so the lists show the new order.
        init();
    }

    /**
     * Moves one entry so that it ends up at index target. An empty list is left alone, and
     * out-of-range indices are clamped to the list bounds.
     */
    private static <T> void moveEntry(List<T> values, int source, int target) {
        if (values.isEmpty()) {
            return;
        }
        source = clamp(source, 0, values.size() - 1);
        target = clamp(target, 0, values.size() - 1);
        // Target is applied after the removal. For example, [A,B,C,D] with source 0 and target 2
        // becomes [B,C,D] and then [B,C,A,D], so A ends up at index 2.
        T value = values.remove(source);
        values.add(target, value);
    }

    private void cancelDrag() {
        dragKind = DragKind.NONE;
        dragSourceIndex = -1;
        dragDropIndex = -1;
    }

    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        // The presentation file picker has its own controls and chooses a file instead of a picker
        // entry.
        if (presentationJsonPicker()) {
            // Only the left button acts inside a picker, but other buttons are still consumed so
            // they cannot reach the editor behind it.
            if (button != 0) {
                return true;
            }
            for (Button path : presentationPathButtons) {
                if (path.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
            if (pickerApply != null && pickerApply.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            if (pickerClose != null && pickerClose.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            if (pickerSearch != null && pickerSearch.mouseClicked(mouseX, mouseY, button)) {
                setFocused(pickerSearch);
                return true;
            }
            configurePickerLabels();
            if (pickerLabels.click(mouseX, mouseY, button)) {
                return true;
            }
            int index = pickerLabels.at(mouseX, mouseY);
            if (index >= 0) {
                selectPresentationFile(index);
            }
            return true;
        }
        // While the move filter flyout is open it takes every click, including clicks outside it.
        if (moveFilterOpen) {
            return pokemonFilters.click(mouseX, mouseY, button);
        }
        if (button != 0) {
            return true;
        }
        for (Button control : new Button[] {pickerClose, pickerPrevious, pickerNext, moveFilterButton}) {
            if (control != null && control.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (pickerSearch != null && pickerSearch.mouseClicked(mouseX, mouseY, button)) {
            setFocused(pickerSearch);
            return true;
        }
        configurePickerLabels();
        if (pickerLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        int index = pickerLabels.at(mouseX, mouseY);
        if (index >= 0) {
            // A label index is used directly as an index into pickerEntries, so both lists must be
            // built in the same order.
            choosePicker(pickerEntries().get(index));
            return true;
        }
        // Clicking outside the picker closes it.
        PickerBox box = pickerBox();
        // Clicks inside the picker that hit no control leave it open.
        if (!inside(mouseX, mouseY, box.x(), box.y(), box.width(), box.height())) {
            closePicker();
        }
        return true;
    }

    private boolean handleDialoguePickerClick(double mouseX, double mouseY, int button) {
        // The open scope flyout is modal within the dialogue picker.
        if (dialogueScopeFlyout.isOpen()) {
            return dialogueScopeFlyout.mouseClicked(mouseX, mouseY, button);
        }
        if (button != 0) {
            return true;
        }
        for (Button control : new Button[] {dialogueScopeButton, dialogueClearButton, dialogueApplyButton,
                dialogueCancelButton}) {
            if (control != null && control.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (jsonSearch != null && jsonSearch.mouseClicked(mouseX, mouseY, button)) {
            setFocused(jsonSearch);
            return true;
        }
        configureJsonLabels(true);
        if (dialogueLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        int index = dialogueLabels.at(mouseX, mouseY);
        if (index >= 0) {
            // A click only selects a dialogue entry; nothing changes until the apply button is
            // used.
            selectedDialogue = index;
        }
        return true;
    }

    private boolean handleStatsEditorClick(double mouseX, double mouseY, int button) {
        // The help document is tested before the button filter, so it also receives non-left
        // buttons (for example, to scroll or drag).
        if (statsPreviewHelp.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return true;
        }
        Button[] buttons = {
                statsIvModeButton,
                statsEvModeButton,
                statsIvZeroButton,
                statsIvMaxButton,
                statsEvClearButton,
                statsApplyButton,
                statsCancelButton
        };
        for (Button widget : buttons) {
            if (widget != null && widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        for (EditBox field : statsIvFields) {
            // Inactive fields are skipped so a hidden or disabled field cannot take focus.
            if (field != null && field.active && field.mouseClicked(mouseX, mouseY, button)) {
                setFocused(field);
                return true;
            }
        }
        for (EditBox field : statsEvFields) {
            if (field != null && field.active && field.mouseClicked(mouseX, mouseY, button)) {
                setFocused(field);
                return true;
            }
        }
        // The stats editor is modal, so clicks that hit nothing are still consumed.
        return true;
    }

    /**
     * Identifies which list a reorderable row belongs to. NONE means no drag is in progress.
     */
    private enum DragKind {
        NONE,
        ROUND,
        PARTY,
        CONDITION,
        REWARD,
        MOVE
    }

}
