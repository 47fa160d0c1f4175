package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerDialogueMappings;
import net.pelrevel.cobblenpc.CobbleTrainerDialogueValidator;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Trainer editor. Per-trainer settings are split into section tabs; Battle Sound
 * assets are edited on their own screen.
 *
 * <p>Each round links its own dialogue set via a server-backed picker. Maps to
 * {@link CobbleTrainerRound}.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
    private static final int EDITOR_GAP = 6;

    /**
     * Declaration order is the tab order, and each key is appended to the translation prefix for
     * its tab label.
     */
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

    /** The trainer page's frame. */
    private record TrainerBox(int x, int y, int width, int height) { }

    private record GeneralLayout(int x, int width, int rowWidth, int labelWidth, int identityY,
                                  int nameSourceY, int nameY, int presentationY, int generalInventoryY,
                                  int helpY, int dialogueHeaderY, int dialogueY, int statusY) {
        private int controlX() { return x + labelWidth; }
        private int controlWidth() { return rowWidth - labelWidth; }
    }

    private record SectionHeader(int x, int y, int width, String key) { }

    private record VerticalDivider(int x, int y, int height) { }

    private static final int MAX_SEARCH_LENGTH = 96;
    /** Practical upper bounds for trainer names and dialogue-set references. */
    private static final int MAX_TRAINER_TEXT_LENGTH = 64;
    private static final int MAX_ASSET_REF_LENGTH = 512;

    private final boolean trainerOnly;
    private final List<String> dialogueEntries = new ArrayList<>();
    private final List<SectionHeader> sectionHeaders = new ArrayList<>();
    private final List<VerticalDivider> verticalDividers = new ArrayList<>();
    private final EditorHoverTextController roundHoverText = new EditorHoverTextController();

    private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
    private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
    private final List<CobbleTrainerRound> rounds = new ArrayList<>();
    private boolean enabled;
    private String battleType;
    private String cachedNameSource = "profile";
    // Trainer registry id picked in the registry screen.
    private String trainerKey = "";
    private EditBox trainerIdentity; // read-only label of the `trainerKey` pick
    private String presentationProfile = "presets/vs_trainer.json";
    private String status = "";
    private boolean dialoguePickerOpen;
    private boolean afterActionDialoguePicker;
    private boolean dialogueListRequested;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private int activeRoundIndex;
    private int dialogueScroll;
    private int selectedDialogue;
    private boolean dialogueScrollbarDragging;
    private String pendingDialogueSet = "";
    private CobbleTrainerDialogueMappings.Scope dialogueApplyScope = CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND;
    private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
    private final DrmLabelList dialogueLabels = new DrmLabelList();
    private final DrmOptionFlyout dialogueScopeFlyout = new DrmOptionFlyout();
    private EditBox trainerName;
    private EditBox jsonSearch;

    private Button dialogueScopeButton;
    private Button dialogueClearButton;
    private Button dialogueApplyButton;
    private Button dialogueCancelButton;

    private Button enabledButton;
    private Button battleTypeButton;
    private Button trainerNameSourceButton;

    /**
     * Returns one width per section plus a final entry for the Battle Sound tab, so indexes line
     * up with TrainerSection.values() and the last slot is always that extra tab.
     */
    private int[] trainerTabWidths(TrainerBox box) {
        int count = TrainerSection.values().length + 1;
        int[] widths = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            Component label = i == count - 1
                    ? tr("screen.cobble_npc.battle_sound.open")
                    : tr("screen.cobble_npc.trainer.category.section." + TrainerSection.values()[i].key);
            // Each tab gets its label width plus 20 pixels of padding.
            widths[i] = font.width(label) + 20;
            total += widths[i];
        }
        // Leaves 14 pixels of margin on each side and 6 pixels between tabs. For example, nine
        // tabs in a 700-wide box leave 700 - 28 - 48 = 624.
        int available = box.width() - 28 - (count - 1) * 6;
        if (total > available) {
            // Overflowing tabs shrink in proportion, but never below 24 pixels. With many very
            // short labels, that floor can still push the total past the available width.
            for (int i = 0; i < count; i++) {
                widths[i] = Math.max(24, widths[i] * available / total);
            }
        }
        return widths;
    }

    private void addTrainerWidgets() {
        TrainerBox box = trainerBox();
        int tabY = box.y() + 38;
        int tabCount = TrainerSection.values().length + 1;
        int[] tabWidths = trainerTabWidths(box);
        int tabX = box.x() + 12;
        for (int i = 0; i < TrainerSection.values().length; i++) {
            TrainerSection tab = TrainerSection.values()[i];
            Component label = tr("screen.cobble_npc.trainer.category.section." + tab.key);
            int tabW = tabWidths[i];
            // Highlights only the tab of the current section; the click switches the section and
            // the widgets are rebuilt for it.
            addPageButton(tabX, tabY, tabW, label, () -> trainerSection == tab,
                    clicked -> switchTrainerSection(tab));
            tabX += tabW + 6;
        }
        // This tab never shows as selected because it opens a separate screen instead of a
        // section.
        addPageButton(tabX, tabY, tabWidths[tabCount - 1], tr("screen.cobble_npc.battle_sound.open"),
                () -> false, button -> openBattleSoundEditor());
        // Only the Conditions and Rewards sections get a round selector, and it is added before
        // that section's own widgets.
        if (trainerSection == TrainerSection.CONDITIONS || trainerSection == TrainerSection.REWARDS) {
            addRoundSelectorWidgets(box);
        }
        switch (trainerSection) {
            case GENERAL -> addGeneralWidgets(box);
            case ENCOUNTER -> addEncounterWidgets(box);
            case FEEDBACK -> addDetectionFeedbackWidgets(box);
            case ROUNDS -> addRoundWidgets(box);
            case DIALOGUE -> addDialogueWidgets(box);
            case CONDITIONS -> addConditionWidgets(box);
            case REWARDS -> addRewardWidgets(box);
            case PRESENTATIONS -> addPresentationWidgets(box);
        }
    }

    private void addGeneralWidgets(TrainerBox box) {
        GeneralLayout layout = generalLayout(box);
        // The enabled switch spans the label column plus 36 pixels instead of the full row.
        int half = layout.labelWidth() + 36;
        sectionHeaders.add(new SectionHeader(layout.x(), layout.identityY() - 24,
                layout.rowWidth(), "screen.cobble_npc.trainer.section.identity"));
        enabledButton = addSwitch(layout.x(), layout.identityY(), half,
                tr("screen.cobble_npc.trainer.enabled"), () -> enabled, button -> {
            enabled = !enabled;
            refreshButtonLabels();
        });
        int typeX = layout.x();
        // The battle type row is left out in trainer-only mode, so battleTypeButton can stay null
        // there.
        if (!trainerOnly) {
            battleTypeButton = addChoiceValueButton(typeX, layout.identityY() + 28, layout.rowWidth(),
                    "screen.cobble_npc.setting.battle_type", battleTypeText(), button ->
                    openPicker(PickerMode.BATTLE_TYPE, button.getX(), button.getY(), -1));
        }
        trainerNameSourceButton = addChoiceValueButton(layout.x(), layout.nameSourceY(), layout.rowWidth(),
                "screen.cobble_npc.setting.name_source", trainerNameSourceText(), button ->
                openPicker(PickerMode.TRAINER_NAME_SOURCE, layout.controlX(), layout.nameSourceY(), -1));
        trainerName = inlineField(layout.x(), layout.nameY(), layout.labelWidth(), layout.controlWidth(),
                MAX_TRAINER_TEXT_LENGTH, "screen.cobble_npc.trainer.name", currentName());
        trainerName.setValue(currentName());
        // A name source of "npc" makes the name field read-only.
        trainerName.active = !"npc".equals(cachedNameSource);
        // This condition must match profileIdRow in generalLayout, which pushes every later row
        // down 28 pixels to make room for the registry row.
        if ("trainer".equals(battleType) || "pokemon".equals(battleType)) {
            TrainerRegistryClient.refresh();
            Component manageLabel = tr("screen.cobble_npc.registry.manage");
            int manageWidth = font.width(manageLabel) + 24;
            // The value field is capped at 220 pixels and shares the control column with the
            // manage button and a gap.
            int valueWidth = Math.min(220, layout.controlWidth() - manageWidth - EDITOR_GAP);
            trainerIdentity = inlineField(layout.x(), layout.nameY() + 28, layout.labelWidth(), valueWidth,
                    MAX_TRAINER_TEXT_LENGTH, "screen.cobble_npc.registry.id",
                    TrainerRegistryClient.label(trainerKey));
            // The identity field only displays the registry label for trainerKey; the registry
            // screen changes it through its callback.
            trainerIdentity.setEditable(false);
            addButton(layout.controlX() + valueWidth + EDITOR_GAP, layout.nameY() + 27,
                    manageWidth, manageLabel, button -> {
                // Pending edits are copied into the fields before leaving, so they survive the
                // rebuild when this screen is shown again.
                syncTrainerFields();
                minecraft.setScreen(new TrainerRegistryScreen(this, trainerKey,
                        key -> trainerKey = key));
            });
        }
        addAssetField(layout.x(), layout.presentationY(), layout.rowWidth(),
                "screen.cobble_npc.setting.presentation", presentationProfile,
                button -> openPicker(PickerMode.PRESENTATION_PROFILE, layout.controlX(),
                        layout.presentationY(), -1));
        addValueButton(layout.x(), layout.generalInventoryY(), layout.rowWidth(),
                "screen.cobble_npc.setting.inventory",
                tr("screen.cobble_npc.setting.items", generalInventory.items().size()), button -> openGeneralInventoryEditor());
        sectionHeaders.add(new SectionHeader(layout.x(), layout.dialogueHeaderY(), layout.width(),
                "screen.cobble_npc.trainer.dialogue.section"));
        int mapped = CobbleTrainerDialogueMappings.mappedCount(rounds);
        addValueButton(layout.x(), layout.dialogueY(), layout.rowWidth(),
                "screen.cobble_npc.setting.dialogue",
                tr("screen.cobble_npc.setting.mapped", mapped, rounds.size()), button -> switchTrainerSection(TrainerSection.DIALOGUE));
    }

    private void openBattleRules() {
        // Field edits are saved first because the battle config screen receives the current rounds
        // and inventory.
        syncTrainerFields();
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new CobbleBattleConfigEditorScreen(this, trainerOptions.battleConfig(),
                rounds, activeRoundIndex, isPokemonBattle(), generalInventory, (base, updatedRounds, selectedRound) -> {
            trainerOptions = trainerOptions.withBattleConfig(base);
            // The callback replaces the whole round list with the edited one.
            rounds.clear();
            rounds.addAll(updatedRounds);
            // A negative selectedRound keeps the current active round.
            if (selectedRound >= 0) {
                activeRoundIndex = selectedRound;
            }
            loadActiveRound(activeRoundIndex);
        }));
    }

    private GeneralLayout generalLayout(TrainerBox box) {
        int x = box.x() + 18;
        // Content is capped at 880 pixels wide and each row at 440, with a fixed 132-pixel label
        // column.
        int width = Math.min(880, box.width() - 36);
        int rowWidth = Math.min(440, width);
        int identityY = box.y() + 98;
        // Every row after the name row moves down 28 pixels when the registry id row is shown. For
        // example, presentationY becomes identityY + 140 instead of identityY + 112.
        int profileIdRow = ("trainer".equals(battleType) || "pokemon".equals(battleType)) ? 28 : 0;
        return new GeneralLayout(x, width, rowWidth, 132, identityY, identityY + 56, identityY + 84,
                identityY + 112 + profileIdRow, identityY + 140 + profileIdRow, identityY + 168 + profileIdRow,
                identityY + 200 + profileIdRow, identityY + 224 + profileIdRow, identityY + 254 + profileIdRow);
    }

    private void addDialogueWidgets(TrainerBox box) {
        CobbleTrainerRound round = advancedRound();
        int x = box.x() + 18;
        int y = box.y() + 104;
        int width = box.width() - 36;
        // The round list is a third of the width, held between 250 and 320 pixels. A width of 900
        // gives 300, and a width of 1200 gives 320.
        int listW = Math.min(320, Math.max(250, width / 3));
        int detailX = x + listW + 18;
        int detailW = Math.min(320, width - listW - 18);
        int bottom = box.y() + box.height() - 22;

        sectionHeaders.add(new SectionHeader(x, y - 24, listW,
                "screen.cobble_npc.trainer.dialogue.round_mappings"));
        // The divider sits in the middle of the 18-pixel gap between the list and the detail
        // column.
        verticalDividers.add(new VerticalDivider(detailX - 9, y - 28, box.y() + box.height() - y - 12));

        configureDialogueRoundLabels(box);
        dialogueRoundLabels.bind(this, widget -> addRenderableWidget(widget),
                tr("screen.cobble_npc.trainer.dialogue.round_mappings"), this::selectDialogueRound);

        sectionHeaders.add(new SectionHeader(detailX, y - 24, detailW,
                "screen.cobble_npc.trainer.dialogue.selected_round"));
        String setName = round.dialogue().beforeBattleSet();
        EditBox linkedSet = addField(detailX, y, detailW - 68, MAX_ASSET_REF_LENGTH,
                tr("screen.cobble_npc.setting.dialogue_set"));
        // A blank set name leaves the field empty so the "unmapped" hint shows; otherwise the name
        // is shown with its folder prefix.
        linkedSet.setValue(setName.isBlank() ? "" : "dialogue_sets/" + setName);
        linkedSet.setHint(tr("screen.cobble_npc.trainer.dialogue.unmapped"));
        linkedSet.setEditable(false);
        linkedSet.moveCursorToStart(false);
        DrmEditorUi.addHoverRegion(roundHoverText, linkedSet,
                () -> tr("screen.cobble_npc.setting.dialogue_set"),
                () -> tr("screen.cobble_npc.trainer.dialogue.action_requirement")
                .copy().append("\n").append(linkedSet.getValue()));
        addContentButton(detailX + detailW - 60, y, 60,
                EditorControlUi.findLabel(tr("screen.cobble_npc.setting.select")),
                button -> openDialoguePicker(CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND));
        Button clear = addContentButton(detailX, y + 34, detailW,
                tr("screen.cobble_npc.setting.unlink"), button -> clearCurrentDialogueMapping());
        // Unlink acts only on checked rounds, so it stays disabled until at least one is checked.
        clear.active = dialogueRoundLabels.anyChecked();

        int bulkY = y + 92;
        sectionHeaders.add(new SectionHeader(detailX, bulkY - 24, detailW,
                "screen.cobble_npc.trainer.dialogue.bulk"));
        Button fill = addContentButton(detailX, bulkY, (detailW - 8) / 2,
                tr("screen.cobble_npc.trainer.dialogue.fill_unmapped"),
                button -> openDialoguePicker(CobbleTrainerDialogueMappings.Scope.UNMAPPED_ROUNDS));
        addContentButton(detailX + fill.getWidth() + 8, bulkY, detailW - fill.getWidth() - 8,
                tr("screen.cobble_npc.trainer.dialogue.overwrite_all"),
                button -> openDialoguePicker(CobbleTrainerDialogueMappings.Scope.ALL_ROUNDS));
    }

    private void openDialoguePicker(CobbleTrainerDialogueMappings.Scope scope) {
        openDialoguePicker(scope, false);
    }

    private void openDialoguePicker(CobbleTrainerDialogueMappings.Scope scope, boolean afterAction) {
        // The mode flag is set before init() so the picker builds the right widget set.
        afterActionDialoguePicker = afterAction;
        // Fields are saved before init() rebuilds the widgets and drops any typed text.
        syncTrainerFields();
        // Any other open picker is closed so only one overlay is active.
        closePicker();
        dialogueApplyScope = scope == null ? CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND : scope;
        dialoguePickerOpen = true;
        dialogueScroll = 0;
        dialogueLabels.reset();
        selectedDialogue = 0;
        pendingDialogueSet = "";
        // The server list is requested once per picker session. Old entries are cleared so stale
        // names are not offered while the reply is pending.
        if (!dialogueListRequested) {
            dialogueEntries.clear();
            dialogueListRequested = true;
            DochiGameEditorNetwork.requestServerJsonList("dialogue_set");
        }
        init();
        if (jsonSearch != null) {
            setInitialFocus(jsonSearch);
        }
    }

    private void addDialoguePickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // The after-action picker only picks a set name, so it has no scope choice and no clear
        // button.
        if (!afterActionDialoguePicker) {
            dialogueScopeButton = addButton(layout.extensionX(), layout.extensionY(),
                    layout.extensionWidth(), dialogueScopeText(), button -> dialogueScopeFlyout.open(
                            font, tr("screen.cobble_npc.trainer.dialogue.scope_title"),
                            dialogueApplyScope.name(), List.of(
                                    DrmOptionFlyout.Option.enabled(CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND.name(),
                                            tr("screen.cobble_npc.trainer.dialogue.scope.current")),
                                    DrmOptionFlyout.Option.enabled(CobbleTrainerDialogueMappings.Scope.UNMAPPED_ROUNDS.name(),
                                            tr("screen.cobble_npc.trainer.dialogue.scope.unmapped")),
                                    DrmOptionFlyout.Option.enabled(CobbleTrainerDialogueMappings.Scope.ALL_ROUNDS.name(),
                                            tr("screen.cobble_npc.trainer.dialogue.scope.all"))),
                            button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                                dialogueApplyScope = CobbleTrainerDialogueMappings.Scope.valueOf(value);
                                if (dialogueScopeButton != null) {
                                    dialogueScopeButton.setMessage(dialogueScopeText());
                                }
                            }));
        }
        jsonSearch = addField(layout.searchX(), layout.searchY(), layout.searchWidth(),
                MAX_SEARCH_LENGTH, tr("screen.cobble_npc.trainer.dialogue.search"));
        // Filtering changes which entries sit at each index, so the scroll position and selection
        // go back to the top.
        jsonSearch.setResponder(value -> {
            dialogueScroll = 0;
            dialogueLabels.reset();
            selectedDialogue = 0;
        });
        if (!afterActionDialoguePicker) {
            dialogueClearButton = addButton(layout.destructiveX(), layout.footerY(), layout.destructiveWidth(),
                    tr("screen.cobble_npc.trainer.dialogue.clear_current"),
                    button -> clearCurrentDialogueMapping());
        }
        if (dialogueClearButton != null) {
            dialogueClearButton.active = advancedRound().dialogue().mapped();
        }
        dialogueApplyButton = addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("screen.cobble_npc.trainer.dialogue.apply"), button -> requestSelectedDialogueMapping());
        // Apply stays disabled until the server list arrives with at least one entry.
        dialogueApplyButton.active = !dialogueEntries.isEmpty();
        dialogueCancelButton = addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("screen.cobble_npc.trainer.cancel"), button -> closeDialoguePicker());
    }

    private Component dialogueScopeText() {
        String s = switch (dialogueApplyScope) {
            case CURRENT_ROUND -> "current";
            case UNMAPPED_ROUNDS -> "unmapped";
            case ALL_ROUNDS -> "all";
        };
        return tr("screen.cobble_npc.trainer.dialogue.scope." + s);
    }

    private void requestSelectedDialogueMapping() {
        List<String> entries = filteredDialogueEntries();
        if (entries.isEmpty()) {
            status = tr("screen.cobble_npc.trainer.dialogue.no_sets").getString();
            return;
        }
        // The clamp keeps the selection valid after the filtered list has shrunk.
        selectedDialogue = clamp(selectedDialogue, 0, entries.size() - 1);
        pendingDialogueSet = entries.get(selectedDialogue);
        // Mapping happens only after the server sends back this set's JSON, which
        // applyPendingDialogueMapping then validates; pendingDialogueSet remembers which set was
        // asked for.
        DochiGameEditorNetwork.requestServerJsonLoad("dialogue_set", pendingDialogueSet);
        status = tr("screen.cobble_npc.trainer.dialogue.validating", pendingDialogueSet).getString();
    }

    private void applyPendingDialogueMapping(String json) {
        CobbleTrainerDialogueValidator.Validation validation = CobbleTrainerDialogueValidator.validate(json);
        if (!validation.validJson()) {
            status = tr("screen.cobble_npc.trainer.dialogue.invalid_set", pendingDialogueSet).getString();
            return;
        }
        // A set linked to rounds needs a go-battle action. The after-action path skips that check.
        if (!afterActionDialoguePicker && !validation.hasGoBattle()) {
            status = tr("screen.cobble_npc.trainer.dialogue.missing_go_battle", pendingDialogueSet).getString();
            return;
        }
        if (afterActionDialoguePicker) {
            // In after-action mode the set becomes the reward key and no round mapping changes.
            setRewardKey(pendingDialogueSet);
            status = tr("screen.cobble_npc.trainer.status.loaded", pendingDialogueSet).getString();
            closeDialoguePicker();
            return;
        }
        List<CobbleTrainerRound> mapped;
        // In current-round scope, any checked rounds are used in place of the active round.
        if (dialogueApplyScope == CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND
                && dialogueRoundLabels.anyChecked()) {
            // Each checked round is mapped in turn on the result of the previous step, so every
            // checked round gets the set.
            mapped = new ArrayList<>(rounds);
            for (int i = 0; i < rounds.size(); i++) {
                if (dialogueRoundLabels.checked(i)) {
                    mapped = CobbleTrainerDialogueMappings.apply(mapped, i, pendingDialogueSet,
                            CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND);
                }
            }
        } else {
            mapped = CobbleTrainerDialogueMappings.apply(rounds, activeRoundIndex,
                    pendingDialogueSet, dialogueApplyScope);
        }
        // Checks are cleared so the next action does not reuse them.
        dialogueRoundLabels.clearChecks();
        rounds.clear();
        rounds.addAll(mapped);
        // The active round is reloaded so its editor reflects the new mappings.
        loadActiveRound(activeRoundIndex);
        status = tr("screen.cobble_npc.trainer.dialogue.applied", pendingDialogueSet,
                CobbleTrainerDialogueMappings.mappedCount(rounds), rounds.size()).getString();
        closeDialoguePicker();
    }

    private void clearCurrentDialogueMapping() {
        // Only checked rounds are cleared, by mapping them to an empty set name. With nothing
        // checked, the round list stays the same.
        List<CobbleTrainerRound> mapped = new ArrayList<>(rounds);
        for (int i = 0; i < rounds.size(); i++) {
            if (dialogueRoundLabels.checked(i)) {
                mapped = CobbleTrainerDialogueMappings.apply(mapped, i, "",
                        CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND);
            }
        }
        dialogueRoundLabels.clearChecks();
        rounds.clear();
        rounds.addAll(mapped);
        loadActiveRound(activeRoundIndex);
        // The status shows the round number counting from one.
        status = tr("screen.cobble_npc.trainer.dialogue.cleared", activeRoundIndex + 1).getString();
        closeDialoguePicker();
    }

    private void closeDialoguePicker() {
        dialogueScopeFlyout.close();
        dialoguePickerOpen = false;
        afterActionDialoguePicker = false;
        // Resetting this flag makes the next picker fetch a fresh server list.
        dialogueListRequested = false;
        pendingDialogueSet = "";
        dialogueScrollbarDragging = false;
        init();
    }

}
