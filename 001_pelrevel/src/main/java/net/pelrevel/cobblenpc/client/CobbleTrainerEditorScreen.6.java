package net.pelrevel.cobblenpc.client;

import java.util.Arrays;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * This order is the index order shared by the draft arrays, the field arrays, the snapshot
     * values and the custom() arguments.
     */
    private static final String[] STAT_KEYS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};
    private final int entityId;
    private final boolean trainerOnly;
    private final CobblePokemonPreview preview = new CobblePokemonPreview();
    private String currentPath = "";
    private String currentJsonKind = "";
    private String status = "";
    private final PokemonInspectorData inspectorData = new PokemonInspectorData();
    private final DrmLabelDocument inspectorDetails = new DrmLabelDocument();
    private CobbleTrainerData.PokemonSlot statsOriginalSlot;
    private boolean statsEditorOpen;
    private boolean statsRefreshingFields;
    private boolean statsIvCustom;
    private boolean statsEvCustom;
    private final String[] statsIvDraft = {"31", "31", "31", "31", "31", "31"};
    private final String[] statsEvDraft = {"0", "0", "0", "0", "0", "0"};
    private boolean dialoguePickerOpen;
    private boolean awaitingTrainerData;
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private String pickerQuery = "";

    private int roundPartyForwardIndex = -1;
    private int activeRoundIndex;
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList pickerLabels = new DrmLabelList();
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerScroll;
    private int pickerPageIndex;
    private boolean moveFilterOpen;
    private final PokemonFilterFlyout pokemonFilters = new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private EditBox pickerSearch;
    private Button pickerClose;
    private Button pickerPrevious;
    private Button pickerNext;
    private Button moveFilterButton;
    private Button statsIvModeButton;
    private Button statsEvModeButton;
    private Button statsIvZeroButton;
    private Button statsIvMaxButton;
    private Button statsEvClearButton;
    private Button statsApplyButton;
    private Button statsCancelButton;
    private final EditBox[] statsIvFields = new EditBox[6];
    private final EditBox[] statsEvFields = new EditBox[6];

    private enum EditorCategory { POKEMON_PARTY("pokemon_party"), TRAINER("trainer"); private final String key; EditorCategory(String key) { this.key = key; } }
    private enum TrainerSection { GENERAL("general"), ENCOUNTER("encounter"), FEEDBACK("feedback"), ROUNDS("rounds"), DIALOGUE("dialogue"), CONDITIONS("conditions"), REWARDS("rewards"), PRESENTATIONS("presentations"); private final String key; TrainerSection(String key) { this.key = key; } }

    private record StatsBox(int x, int y, int width, int height) {}
    private record PickerBox(int x, int y, int width, int height) {}

    private void drawInspectorStats(GuiGraphics context, int x, int w, CobbleTrainerData.PokemonSlot slot) {
        PokemonInspectorData.Snapshot snapshot = inspectorData.stats(slot);
        labelRegions.draw(context, font, PokemonInspectorData.tr("at_level", slot.level()), x, 178, w, 18, 0xFF8DBBFF);
        for (int i = 0; i < 6; i++) {
            // Six rows 30 px apart start at 210, so the last one sits at 360, clear of the summary
            // at 400.
            int y = 210 + i * 30;
            DrmEditorUi.drawRowLabel(context, font, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]), x, y, w / 2, 20, 0xFFB8C2D0);
            Component value = Component.literal(snapshot == null ? "—" : snapshot.values().get(i).display());
            // HP parity is only shown when the value is exact, and it is taken from min.
            if (i == 0 && snapshot != null && snapshot.values().get(i).exact()) value = PokemonInspectorData.tr("hp_parity", value, PokemonInspectorData.tr(snapshot.values().get(i).min() % 2 == 0 ? "even" : "odd"));
            labelRegions.draw(context, font, value, x + w / 2, y, w - w / 2, 20, 0xFFFFFFFF);
        }
        // The last number is the EV budget left out of 510. For example, a total of 300 shows 210.
        labelRegions.draw(context, font, PokemonInspectorData.tr("profile_summary", tr("screen.cobble_npc.trainer.stats.mode." + (slot.ivs().custom() ? "custom" : "random")), slot.evs().total(), 510 - slot.evs().total()), x, 400, w, 30, 0xFFA7FF70);
        // The detail area is at least 20 px tall however short the editor is.
        inspectorDetails.content(font, x, 482, w, Math.max(20, editorHeight() - 510), List.of(new DrmLabelDocument.Paragraph(PokemonInspectorData.tr(snapshot == null ? "unavailable" : "preview_help"), 0xFFB8C2D0)));
        inspectorDetails.draw(context, font);
    }

    private void openStatsEditor() {
        // The level is synced first so editingPokemon reflects the level currently entered.
        syncLevel();
        CobbleTrainerData.PokemonSlot slot = editingPokemon();
        statsOriginalSlot = slot;
        statsIvCustom = slot.ivs().custom();
        statsEvCustom = slot.evs().custom();
        // A slot with random IVs seeds the draft with 31s. EVs are always copied from the slot,
        // even in default mode.
        copyStatDraft(statsIvDraft, slot.ivs().custom() ? new int[] {slot.ivs().hp(), slot.ivs().attack(), slot.ivs().defence(), slot.ivs().specialAttack(), slot.ivs().specialDefence(), slot.ivs().speed()} : new int[] {31, 31, 31, 31, 31, 31});
        copyStatDraft(statsEvDraft, new int[] {slot.evs().hp(), slot.evs().attack(), slot.evs().defence(), slot.evs().specialAttack(), slot.evs().specialDefence(), slot.evs().speed()});
        // The stats overlay replaces the other pickers. init then rebuilds the widgets from the
        // fresh drafts.
        pickerMode = PickerMode.NONE;
        dialoguePickerOpen = false;
        statsEditorOpen = true;
        init();
    }

    private void openPokemonBattleMechanicsEditor() {
        syncLevel();
        CobbleTrainerData.PokemonSlot slot = editingPokemon();
        if (minecraft == null) return;
        // The callback reads editingPokemon again when it fires instead of reusing the captured
        // slot.
        minecraft.setScreen(new PokemonBattleMechanicsEditorScreen(this, slot.battleMechanics(), mechanics -> {
            replaceEditingPokemon(CobblePokemonSlotEditorModel.withBattleMechanics(editingPokemon(), mechanics));
            refreshButtonLabels();
        }));
    }

    private void addStatsEditorWidgets() {
        StatsBox box = statsBox();
        int gap = 24;
        // Widths are a third of the box after 84 px of margins. For example, a 384-wide box gives
        // 100-px columns, and the right column starts 24 px after the left one.
        int columnWidth = (box.width() - 84) / 3;
        int leftX = box.x() + 18;
        int rightX = leftX + columnWidth + gap;
        int modeY = box.y() + 40;
        int presetY = box.y() + 68;
        int fieldY = box.y() + 100;
        int labelWidth = statsLabelWidth() + 12;
        int modeLabelWidth = Math.max(font.width(tr("screen.cobble_npc.trainer.stats.iv.mode")), font.width(tr("screen.cobble_npc.trainer.stats.ev.mode"))) + 12;
        statsIvModeButton = addRenderableWidget(DrmEditorUi.choiceRow(leftX, modeY, columnWidth, modeLabelWidth, tr("screen.cobble_npc.trainer.stats.iv.mode"), statsIvModeText(), button -> openStatsMode(true)));
        statsEvModeButton = addRenderableWidget(DrmEditorUi.choiceRow(rightX, modeY, columnWidth, modeLabelWidth, tr("screen.cobble_npc.trainer.stats.ev.mode"), statsEvModeText(), button -> openStatsMode(false)));
        int zeroWidth = DrmEditorUi.contentButtonWidth(columnWidth, tr("screen.cobble_npc.trainer.stats.preset.zero"));
        statsIvZeroButton = addContentButton(leftX, presetY, zeroWidth, tr("screen.cobble_npc.trainer.stats.preset.zero"), button -> setIvPreset(0));
        // The max button fills the rest of the column after the zero button and a 6 px gap.
        statsIvMaxButton = addContentButton(leftX + zeroWidth + 6, presetY, columnWidth - zeroWidth - 6, tr("screen.cobble_npc.trainer.stats.preset.max"), button -> setIvPreset(31));
        statsEvClearButton = addContentButton(rightX, presetY, columnWidth, tr("screen.cobble_npc.trainer.stats.preset.ev_zero"), button -> setEvPresetZero());
        for (int i = 0; i < STAT_KEYS.length; i++) {
            final int index = i;
            int y = fieldY + i * 24;
            statsIvFields[i] = addField(leftX + labelWidth, y, 56, 3, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]));
            // The filter allows the empty string so a field can be cleared while typing. Three
            // digits allow up to 999, and the real range is enforced by statsDraftValid.
            statsIvFields[i].setFilter(value -> value.matches("\\d{0,3}"));
            statsIvFields[i].setValue(statsIvDraft[i]);
            statsIvFields[i].setResponder(value -> editStatValue(true, index, value));
            statsEvFields[i] = addField(rightX + labelWidth, y, 56, 3, tr("screen.cobble_npc.trainer.stats.stat." + STAT_KEYS[i]));
            statsEvFields[i].setFilter(value -> value.matches("\\d{0,3}"));
            statsEvFields[i].setValue(statsEvDraft[i]);
            statsEvFields[i].setResponder(value -> editStatValue(false, index, value));
        }
        int footerY = box.y() + box.height() - 30;
        // Apply ends 106 px from the right edge and cancel ends 16 px from it, leaving an 8 px gap
        // between the two 82-px buttons.
        statsApplyButton = addButton(box.x() + box.width() - 188, footerY, 82, tr("screen.cobble_npc.trainer.stats.apply"), button -> applyStatsEditor());
        statsCancelButton = addButton(box.x() + box.width() - 98, footerY, 82, tr("screen.cobble_npc.trainer.stats.cancel"), button -> closeStatsEditor());
        refreshStatsEditorState();
    }

    private void setIvPreset(int value) {
        // Typed values are captured before init rebuilds the fields from the drafts, so edits in
        // the other column survive the preset.
        syncStatsDraftFields();
        for (int i = 0; i < statsIvDraft.length; i++) statsIvDraft[i] = Integer.toString(value);
        statsIvCustom = true;
        init();
    }

    private void setEvPresetZero() {
        syncStatsDraftFields();
        for (int i = 0; i < statsEvDraft.length; i++) statsEvDraft[i] = "0";
        statsEvCustom = true;
        init();
    }

    private void applyStatsEditor() {
        syncStatsDraftFields();
        if (!statsDraftValid()) return;
        // This only runs after statsDraftValid passed, so statDraftValue can't return -1 here.
        // Non-custom modes discard the draft entirely.
        CobbleTrainerData.IndividualValues ivs = statsIvCustom ? CobbleTrainerData.IndividualValues.custom(statDraftValue(statsIvDraft, 0), statDraftValue(statsIvDraft, 1), statDraftValue(statsIvDraft, 2), statDraftValue(statsIvDraft, 3), statDraftValue(statsIvDraft, 4), statDraftValue(statsIvDraft, 5)) : CobbleTrainerData.IndividualValues.random();
        CobbleTrainerData.EffortValues evs = statsEvCustom ? CobbleTrainerData.EffortValues.custom(statDraftValue(statsEvDraft, 0), statDraftValue(statsEvDraft, 1), statDraftValue(statsEvDraft, 2), statDraftValue(statsEvDraft, 3), statDraftValue(statsEvDraft, 4), statDraftValue(statsEvDraft, 5)) : CobbleTrainerData.EffortValues.defaults();
        replaceEditingPokemon(CobblePokemonSlotEditorModel.withStats(editingPokemon(), ivs, evs));
        statsEditorOpen = false;
        // The preview is cleared because it reflects the stats from before this change.
        preview.clear();
        status = tr("screen.cobble_npc.trainer.stats.applied").getString();
        init();
    }

    /**
     * Cancel only closes the overlay. The slot is left unchanged, and the drafts are reseeded on
     * the next open.
     */
    private void closeStatsEditor() {
        statsEditorOpen = false;
        init();
    }

    private void syncStatsDraftFields() {
        for (int i = 0; i < STAT_KEYS.length; i++) {
            // Drafts are copied back only in custom mode. In random or default mode the fields
            // show "" or "0", and copying them would wipe the draft a user can switch back to.
            if (statsIvCustom && statsIvFields[i] != null) statsIvDraft[i] = statsIvFields[i].getValue();
            if (statsEvCustom && statsEvFields[i] != null) statsEvDraft[i] = statsEvFields[i].getValue();
        }
    }

    private void editStatValue(boolean iv, int index, String value) {
        // Calling setValue from refreshStatsEditorState fires this responder. The guard keeps
        // those programmatic writes from being stored as edits. Without it, the blank text shown
        // in random mode would switch the IVs to custom with empty values.
        if (statsRefreshingFields) return;
        if (iv) {
            statsIvCustom = true;
            statsIvDraft[index] = value;
        } else {
            // The first keystroke in default EV mode zero-fills the draft. Otherwise the other
            // five stats would keep whatever the draft held before the switch to custom.
            if (!statsEvCustom) Arrays.fill(statsEvDraft, "0");
            statsEvCustom = true;
            statsEvDraft[index] = value;
        }
        refreshStatsEditorState();
    }

    private void refreshStatsEditorState() {
        statsRefreshingFields = true;
        try {
            for (int i = 0; i < STAT_KEYS.length; i++) {
                EditBox iv = statsIvFields[i];
                if (iv != null) {
                    iv.active = true;
                    iv.visible = true;
                    iv.setHint(statsIvCustom ? Component.empty() : tr("screen.cobble_npc.trainer.stats.mode.random"));
                    String value = statsIvCustom ? statsIvDraft[i] : "";
                    if (!iv.getValue().equals(value)) iv.setValue(value);
                }
                EditBox ev = statsEvFields[i];
                if (ev != null) {
                    ev.active = true;
                    ev.visible = true;
                    String value = statsEvCustom ? statsEvDraft[i] : "0";
                    if (!ev.getValue().equals(value)) ev.setValue(value);
                }
            }
        } finally {
            // Resetting in finally means an exception from setValue can't leave the guard on,
            // which would silence every later edit.
            statsRefreshingFields = false;
        }
        if (statsIvModeButton != null) statsIvModeButton.setMessage(statsIvModeText());
        if (statsEvModeButton != null) statsEvModeButton.setMessage(statsEvModeText());
        if (statsApplyButton != null) statsApplyButton.active = statsDraftValid();
    }

    /**
     * Blank or non-numeric entries count as invalid (-1). Each IV must be 0..31, each EV 0..252,
     * and the EV sum at most 510. For example, 252+252+6 passes but 252+252+7 fails.
     */
    private boolean statsDraftValid() {
        if (statsIvCustom) {
            for (String value : statsIvDraft) {
                int parsed = strictStatValue(value);
                if (parsed < 0 || parsed > 31) return false;
            }
        }
        if (statsEvCustom) {
            int total = 0;
            for (String value : statsEvDraft) {
                int parsed = strictStatValue(value);
                if (parsed < 0 || parsed > 252) return false;
                total += parsed;
            }
            if (total > 510) return false;
        }
        return true;
    }

    /**
     * Returns 0 in default mode and -1 if any entry is blank or unparseable. The total is not
     * capped, so it can exceed 510.
     */
    private int statsEvTotal() {
        if (!statsEvCustom) return 0;
        int total = 0;
        for (String value : statsEvDraft) {
            int parsed = strictStatValue(value);
            if (parsed < 0) return -1;
            total += parsed;
        }
        return total;
    }

    private static int statDraftValue(String[] values, int index) {
        return strictStatValue(values[index]);
    }

    /**
     * Null, blank or unparseable text gives -1 instead of throwing, so callers only have to test
     * for a negative result.
     */
    private static int strictStatValue(String value) {
        try {
            if (value == null || value.isBlank()) return -1;
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static void copyStatDraft(String[] target, int[] values) {
        for (int i = 0; i < target.length; i++) target[i] = Integer.toString(values[i]);
    }

    private Component statsIvModeText() {
        return tr("screen.cobble_npc.trainer.stats.mode." + (statsIvCustom ? "custom" : "random"));
    }

    private Component statsEvModeText() {
        return tr("screen.cobble_npc.trainer.stats.mode." + (statsEvCustom ? "custom" : "default"));
    }

    private void openStatsMode(boolean iv) {
        // Drafts are captured before the menu opens, and the callback only flips the mode flag.
        // Switching back to custom therefore brings back the earlier values.
        syncStatsDraftFields();
        String base = iv ? "random" : "default";
        EditorChoiceMenu.open(this, font, List.of(
            new EditorChoiceMenu.Option(base, tr("screen.cobble_npc.trainer.stats.mode." + base).getString()),
            new EditorChoiceMenu.Option("custom", tr("screen.cobble_npc.trainer.stats.mode.custom").getString())
        ), (iv ? statsIvCustom : statsEvCustom) ? "custom" : base, editorWidth(), editorHeight(), renderScale(), value -> {
            // Any selection other than "custom" means the base mode (random for IVs, default for
            // EVs).
            if (iv) statsIvCustom = "custom".equals(value);
            else statsEvCustom = "custom".equals(value);
            refreshStatsEditorState();
        });
    }


    private void addTopbar() {
        Button[] navigation = new Button[2];
        boolean roundBack = editingRoundPayload();
        // Forward turns into "open round party" only on the trainer ROUNDS section when the
        // remembered round matches the active one, and never while a round payload is already
        // open.
        boolean roundForward = !roundBack && roundPartyForwardIndex == activeRoundIndex && editorCategory == EditorCategory.TRAINER && trainerSection == TrainerSection.ROUNDS;
        DrmEditorUi.addNavigation(this, (x, icon, label, action) -> {
            boolean back = icon == DrmUiSkinRenderer.ToolbarIcon.BACK;
            Button control = addToolbarButton(x, icon, label, b -> {
                if (back && roundBack) returnFromRoundParty();
                else if (!back && roundForward) editAdvancedRoundParty();
                else {
                    // Any ordinary navigation drops the remembered forward round.
                    roundPartyForwardIndex = -1;
                    action.onPress(b);
                }
            });
            // Slot 0 holds back and slot 1 holds forward, so the round overrides below can enable
            // the right control.
            navigation[back ? 0 : 1] = control;
            return control;
        }, this::syncCurrentCategory);
        // This overrides whatever enabled state addNavigation gave, because the round actions
        // apply even where plain navigation is unavailable.
        if (roundBack) navigation[0].active = true;
        if (roundForward) navigation[1].active = true;
        // Apply is disabled while trainer data is still awaited.
        if (trainerOnly) addToolbarButton(68, DrmUiSkinRenderer.ToolbarIcon.APPLY_UI, tr("screen.cobble_npc.trainer.dialogue.apply"), button -> applyToTrainer()).active = !awaitingTrainerData;
        addDocumentTopbar(this::addToolbarButton);
    }

    void addDocumentTopbar(DrmEditorUi.NavigationToolbar toolbar) {
        if (!trainerOnly) {
            toolbar.add(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, Component.translatable("screen.cobble_npc.trainer.editors"), button -> {
                syncCurrentCategory();
                // A non-negative id means the screen belongs to an entity. This screen closes
                // before the entity's apply screen is shown.
                if (entityId >= 0) {
                    onClose();
                    DochiGameEditorClient.returnToNpcApplyScreen(entityId);
                } else {
                    DochiGameEditorClient.returnToLocalEditorSelectScreen();
                }
            });
        }
        // Create new clears the path and kind so the blank document isn't tied to the previous
        // file. Reset below keeps them.
        toolbar.add(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, Component.translatable("screen.cobble_npc.trainer.create_new"), button -> { load(CobbleTrainerData.defaults()); currentPath = ""; currentJsonKind = ""; closeOverlays(); status = tr("screen.cobble_npc.trainer.status.new").getString(); init(); });
        toolbar.add(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.trainer.load"), button -> openLoad());
        toolbar.add(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.trainer.save"), button -> saveJson(false));
        toolbar.add(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.trainer.save_as"), button -> saveJson(true));
        toolbar.add(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.trainer.reset"), button -> { load(CobbleTrainerData.defaults()); closeOverlays(); init(); });
    }

    private void addPickerWidgets() {
        // Presentation profile modes build their own widgets and skip the rest of this layout.
        if (presentationJsonPicker()) {
            addPresentationPickerWidgets();
            return;
        }
        PickerBox box = pickerBox();
        // 78 px are held back for the filter button, which is 70 wide and placed 86 px in from the
        // right edge.
        int filterWidth = pickerHasFilters() ? 78 : 0;
        if (pickerShowsSearch()) {
            pickerSearch = addField(box.x() + 16, box.y() + 40, box.width() - 32 - filterWidth, 96, tr("screen.cobble_npc.trainer.picker.search"));
            pickerSearch.setValue(pickerQuery);
            // A new query restarts at the top of the first page and drops cached labels.
            pickerSearch.setResponder(v -> { pickerQuery = v; pickerScroll = 0; pickerLabels.reset(); pickerPageIndex = 0; invalidatePickerPage(); updatePickerPageButtons(); });
        }
        if (pickerHasFilters()) {
            moveFilterButton = addButton(box.x() + box.width() - 86, box.y() + 39, 70, moveFilterText(), b -> { moveFilterOpen = !moveFilterOpen; init(); });
            if (moveFilterOpen) pokemonFilters.build(this, font, editorWidth(), editorHeight(), box.x(), box.y(), box.width(), pickerMode == PickerMode.SPECIES, widget -> { AbstractWidget added = addRenderableWidget(widget); }, this::pickerFiltersChanged, () -> { moveFilterOpen = false; init(); if (pickerSearch != null) setFocused(pickerSearch); });
        }
        pickerClose = addButton(box.x() + box.width() - 70, box.y() + 12, 54, tr("screen.cobble_npc.trainer.picker.close"), b -> closePicker());
        if (pickerUsesPagedList()) {
            // Page buttons are at most 92 px wide, or half the inner width if that is smaller.
            int width = Math.min(92, (box.width() - 40) / 2);
            int y = box.y() + box.height() - 28;
            pickerPrevious = addButton(box.x() + 14, y, width, tr("screen.cobble_npc.trainer.advanced.previous"), b -> changePickerPage(-1));
            pickerNext = addButton(box.x() + box.width() - 14 - width, y, width, tr("screen.cobble_npc.trainer.advanced.next"), b -> changePickerPage(1));
            pickerEntries();
            updatePickerPageButtons();
        }
    }

    private boolean presentationJsonPicker() {
        return pickerMode == PickerMode.PRESENTATION_PROFILE || pickerMode == PickerMode.MID_PRESENTATION_PROFILE;
    }

}
