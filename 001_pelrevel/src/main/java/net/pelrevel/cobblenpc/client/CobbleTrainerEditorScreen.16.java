package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CobbleTrainerEditorScreen extends Screen
        implements ServerJsonClientReceiver {
    private static final String[] STAT_KEYS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};
    private final List<String> serverEntries = new ArrayList<>();
    private final List<String> dialogueEntries = new ArrayList<>();
    private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();
    private String battleType;
    /**
     * The starting AI skill is 3, which aiHelpText shows as 60 smartness and 20 switching.
     */
    private int cachedAiSkill = 3;
    private String currentPath = "";
    private String currentJsonKind = "";
    private String loadJsonKind = "cobble_npc:trainer";
    private String listJsonKind = "";
    private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
    /**
     * This default matches the trainer battle type. updatePresentationForBattleType swaps it when
     * the type changes.
     */
    private String presentationProfile = "presets/vs_trainer.json";
    private String status = "";
    private boolean loadOpen;
    private boolean saveAsOpen;
    private final DrmLabelDocument statsPreviewHelp = new DrmLabelDocument();
    private final DrmLabelDocument inspectorDetails = new DrmLabelDocument();
    private int inspectorWidth = -1;
    private double inspectorResizeOffset;
    private boolean statsEditorOpen;
    private boolean dialoguePickerOpen;
    private boolean listRequested;
    private EditorCategory editorCategory = EditorCategory.POKEMON_PARTY;
    private TrainerSection trainerSection = TrainerSection.GENERAL;
    private boolean editingRoundParty;
    private String pickerQuery = "";
    private boolean editingRoundPokemon;
    private int dialogueScroll;
    private int dialogueScrollbarGrabOffsetY;
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final DrmLabelList roundLabels = new DrmLabelList();
    private final DrmLabelList conditionLabels = new DrmLabelList();
    private final DrmLabelList rewardLabels = new DrmLabelList();
    private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelList dialogueLabels = new DrmLabelList();
    private final DrmLabelList pickerLabels = new DrmLabelList();
    private final DrmLabelDocument dialogueMappingHelp = new DrmLabelDocument();
    private int jsonScroll;
    private int selectedJson;
    private int jsonScrollbarGrabOffsetY;
    private PickerMode pickerMode = PickerMode.NONE;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private boolean moveFilterOpen;
    private final PokemonFilterFlyout pokemonFilters =
            new PokemonFilterFlyout(moveTypeFilters, moveGenerationFilters);
    private final DrmOptionFlyout dialogueScopeFlyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private List<String> appearancePoseOptions = List.of();
    private EditBox level;
    private EditBox jsonSearch;
    private EditBox appearanceScale;
    private int pickerJsonSelection;
    private final CobbleCatalogFolder trainerFiles = new CobbleCatalogFolder();
    private final CobbleCatalogFolder presentationFiles = new CobbleCatalogFolder();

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

    private record JsonBox(int x, int y, int width, int height) {
    }

    private record StatsBox(int x, int y, int width, int height) {
    }

    private record PickerBox(int x, int y, int width, int height) {
    }

    private record TrainerBox(int x, int y, int width, int height) {
    }

    private record RoundSelectorLayout(int x, int y, int width, int height, int summaryWidth) {
    }

    private record RuleListViewport(int x, int y, int width, int height, int visibleRows) {
        private static final RuleListViewport EMPTY = new RuleListViewport(0, 0, 0, 0, 0);
    }

    /**
     * Overlays are checked from topmost to base so only one receiver handles each wheel step.
     * Every branch that handles the wheel returns true, which stops the wheel from reaching
     * widgets under an open overlay. Mouse coordinates are divided by the render scale so they
     * match the scaled layout.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (confirmation.isOpen()) {
            confirmation.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
            return true;
        }
        if (EditorChoiceMenu.wheel(this, verticalAmount)) {
            return true;
        }
        if (markerColorPicker.isOpen()) {
            return markerColorPicker.mouseScrolled(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
        }
        if (statsEditorOpen) {
            statsPreviewHelp.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
            return true;
        }
        if (confirmation.isOpen()) { return true; }
        double x = mouseX / renderScale();
        double y = mouseY / renderScale();
        if (dialoguePickerOpen) {
            if (dialogueScopeFlyout.isOpen()) {
                return dialogueScopeFlyout.mouseScrolled(x, y, verticalAmount);
            }
            configureJsonLabels(true);
            if (labelRegions.wheel(x, y, verticalAmount)) { return true; }
            dialogueLabels.wheel(x, y, verticalAmount);
            return true;
        }
        if (loadOpen) {
            configureJsonLabels(false);
            if (labelRegions.wheel(x, y, verticalAmount)) { return true; }
            jsonLabels.wheel(x, y, verticalAmount);
            return true;
        }
        if (saveAsOpen) { return true; }
        if (pickerMode != PickerMode.NONE) {
            if (labelRegions.wheel(x, y, verticalAmount)) { return true; }
            if (moveFilterOpen) { pokemonFilters.wheel(x, y, verticalAmount); }
            else { configurePickerLabels(); pickerLabels.wheel(x, y, verticalAmount); }
            return true;
        }
        if (normalLabelInput() && editorCategory == EditorCategory.POKEMON_PARTY
                && inspectorDetails.wheel(x, y, verticalAmount)) {
            return true;
        }
        if (labelRegions.wheel(x, y, verticalAmount)
                || (dialogueMappingInput() && dialogueMappingHelp.wheel(x, y, verticalAmount))) {
            return true;
        }
        if (editorCategory == EditorCategory.TRAINER) {
            if (trainerSection == TrainerSection.PRESENTATIONS && presentationPanel.scroll(x, y, verticalAmount)) { return true; }
            DrmLabelList labels = trainerSection == TrainerSection.ROUNDS ? roundLabels
                    : trainerSection == TrainerSection.CONDITIONS ? conditionLabels
                    : trainerSection == TrainerSection.REWARDS ? rewardLabels
                    : trainerSection == TrainerSection.DIALOGUE ? dialogueRoundLabels : null;
            if (labels != null && labels.wheel(x, y, verticalAmount)) { return true; }
        }
        return super.mouseScrolled(x, y, horizontalAmount, verticalAmount);
    }

    /**
     * For example, skill 3 shows 60 for smartness and 20 for switching. Levels below 3 show 0
     * switching.
     */
    private Component aiHelpText() {
        int smart = cachedAiSkill * 20;
        int switching = switch (cachedAiSkill) {
            case 3 -> 20;
            case 4 -> 60;
            case 5 -> 100;
            default -> 0;
        };
        return tr("screen.cobble_npc.trainer.ai.help", smart, switching);
    }

    private Component pickerTitle() {
        if (pickerMode == PickerMode.APPEARANCE_POSE) {
            return tr("screen.cobble_npc.appearance.select_pose");
        }
        if (pickerMode == PickerMode.APPEARANCE_ANIMATION) {
            return tr("screen.cobble_npc.appearance.select_animation");
        }
        return tr("screen.cobble_npc.trainer.picker." + pickerMode.key);
    }

    private Component moveFilterText() {
        return pokemonFilters.caption();
    }

    /**
     * The browse root follows the selected load kind, not the current battle type.
     */
    private String trainerRoot() { return "cobble_npc:pokemon_itself".equals(loadJsonKind) ? "pokemon_itself" : "trainers"; }
    private List<Button> addFolderButtons(CobbleCatalogFolder browser, String root, EditorFlyoutUi.LoadLayout layout, int offset,
                                          Runnable refresh) {
        List<Button> widgets = browser.controls(font, layout.extensionX(), layout.extensionY() + offset, layout.extensionWidth(), root, refresh);
        widgets.forEach(widget -> addRenderableWidget(widget));
        return widgets;
    }
    private void refreshTrainerFiles() {
        // Scroll, selection and labels are reset before init() so the rebuilt list never uses an
        // index from the previous folder.
        jsonScroll = 0; selectedJson = 0; jsonLabels.reset(); init();
    }
    private void selectTrainerFile(int index) {
        List<String> entries = filteredEntries();
        if (index < 0 || index >= entries.size()) { return; }
        // enter() returning true means a folder was opened, so the listing is rebuilt. Otherwise
        // the entry only becomes the selection. Out-of-range indices are ignored.
        if (trainerFiles.enter(entries.get(index))) { refreshTrainerFiles(); } else { selectedJson = index; }
    }
    private void refreshPresentationFiles() {
        pickerQuery = ""; pickerJsonSelection = 0; pickerLabels.reset(); init();
    }
    private void selectPresentationFile(int index) {
        List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
        if (index < 0 || index >= entries.size()) { return; }
        if (presentationFiles.enter(entries.get(index).value())) { refreshPresentationFiles(); } else { pickerJsonSelection = index; }
    }
    private List<String> filteredEntries() {
        // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on the
        // system language.
        String query = jsonSearch == null ? "" : jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return trainerFiles.entries(serverEntries, trainerRoot(), query);
    }

    /**
     * A blank query keeps every dialogue entry. Matching is a case-insensitive substring test.
     */
    private List<String> filteredDialogueEntries() {
        String query = jsonSearch == null ? "" : jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return dialogueEntries.stream()
                .filter(entry -> query.isBlank() || entry.toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private void closeOverlays() {
        loadOpen = false;
        saveAsOpen = false;
        statsEditorOpen = false;
        dialoguePickerOpen = false;
        dialogueScopeFlyout.close();
        confirmation.close();
        pickerMode = PickerMode.NONE;
    }

    private void resizeInspector(double mouseX) {
        // Focus and cursor position are captured before init() rebuilds the widgets, so typing in
        // the level or scale box is not lost while the user drags the divider.
        boolean levelFocused = level != null && level.isFocused();
        boolean scaleFocused = appearanceScale != null && appearanceScale.isFocused();
        int cursor = levelFocused ? level.getCursorPosition() : scaleFocused ? appearanceScale.getCursorPosition() : 0;
        syncCurrentCategory();
        Layout l = layout();
        // The new width is measured from the inspector's right edge to the mouse, plus the offset
        // saved when the drag began, so the edge does not jump under the cursor. The upper bound
        // leaves the stage at least 180 px. The 300 px floor applies even when that squeezes the
        // stage on narrow screens.
        int next = clamp((int) Math.round(l.inspectorX() + l.inspectorW() - mouseX + inspectorResizeOffset),
                300, Math.max(300, l.stageW() + l.inspectorW() - 180));
        // Skipping an unchanged width avoids a full init() on every drag event.
        if (next == l.inspectorW()) { return; }
        inspectorWidth = next;
        init();
        if (levelFocused && level != null) { setFocused(level); level.setCursorPosition(cursor); }
        if (scaleFocused && appearanceScale != null) { setFocused(appearanceScale); appearanceScale.setCursorPosition(cursor); }
    }

    /**
     * Columns left to right are category, party, stage and inspector, with 12 px gaps. The 24
     * counts the two gaps after the party column. For an editor width of 1280: workW 1180, left
     * 50, contentW 1018, partyW 180. The default inspector is min(390, max(330, 594)) = 390, the
     * cap is 634, and stageW = 1018 - 180 - 390 - 24 = 424.
     */
    private Layout layout() {
        int screenWidth = editorWidth();
        int workW = Math.min(1180, screenWidth - 48);
        int left = (screenWidth - workW) / 2;
        int categoryW = 150;
        int contentW = workW - categoryW - 12;
        int partyW = contentW >= 900 ? 180 : 160;
        int maxInspectorW = contentW - partyW - 180 - 24;
        // A negative inspectorWidth means the user has not resized it, so the computed default is
        // used. A dragged width is still clamped again whenever the screen size changes.
        int inspectorW = clamp(inspectorWidth < 0
                        ? Math.min(390, Math.max(330, contentW - partyW - 220 - 24))
                        : inspectorWidth, 300, Math.max(300, maxInspectorW));
        int stageW = contentW - partyW - inspectorW - 24;
        int partyX = left + categoryW + 12;
        int stageX = partyX + partyW + 12;
        int inspectorX = stageX + stageW + 12;
        return new Layout(left, categoryW, partyX, partyW, stageX, stageW, inspectorX, inspectorW);
    }

    /**
     * Rows are 34 px and 24 px at the bottom of the box is left free. The viewport is always at
     * least one row, even when y is already below the box bottom.
     */
    private RuleListViewport ruleListViewport(TrainerBox box, int x, int y, int width) {
        int bottom = box.y() + box.height() - 24;
        int available = Math.max(34, bottom - y);
        int visibleRows = Math.max(1, available / 34);
        return new RuleListViewport(x, y, width, available, visibleRows);
    }

    private PickerBox pickerBox() {
        if (presentationJsonPicker()) {
            EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            return new PickerBox(l.x(), l.y(), l.width(), l.height());
        }
        boolean assetList = pickerUsesAssetList();
        int w = Math.min(assetList ? 430 : 300, editorWidth() - 40);
        // Compact pickers show 2 to 6 rows of 34 px. Three options without search give a height of
        // 60 + 3 * 34 = 162.
        int rows = assetList ? 8 : Math.max(2, Math.min(6, pickerCompactOptionCount()));
        int compactSearchHeight = !assetList && pickerShowsSearch() ? 24 : 0;
        int h = Math.min(assetList ? 370 : 60 + compactSearchHeight + rows * 34, editorHeight() - 82);
        int x = clamp(pickerAnchorX, 16, editorWidth() - w - 16);
        int below = pickerAnchorY + 24;
        // The picker opens below its anchor when it fits. Otherwise it opens above, but never
        // higher than y 54.
        int y = below + h <= editorHeight() - 16 ? below : Math.max(54, pickerAnchorY - h - 6);
        x = PokemonFilterFlyout.fitPickerX(x, w, editorWidth(), moveFilterOpen);
        return new PickerBox(x, y, w, h);
    }

    private boolean pickerShowsSearch() {
        return presentationJsonPicker() || pickerUsesAssetList() || pickerMode == PickerMode.REWARD_TYPE;
    }

    /**
     * The 24 px added when search is shown matches the extra height reserved in pickerBox, so the
     * list offsets must change together.
     */
    private int pickerListY(PickerBox box) {
        return box.y() + (pickerShowsSearch() ? 70 : 46);
    }

    private int pickerListHeight(PickerBox box) {
        // Paged asset lists reserve 26 px at the bottom for the page controls. The JSON-file
        // picker uses the load layout and is not paged.
        return box.height() - (pickerShowsSearch() ? 84 : 60) - (pickerUsesPagedList() ? 26 : 0);
    }

    private boolean pickerUsesPagedList() {
        return !presentationJsonPicker() && pickerUsesAssetList();
    }

    private boolean pickerUsesAssetList() {
        return switch (pickerMode) {
            case SPECIES, FORM, ASPECT, NATURE, ABILITY, MOVE, POKEBALL, HELD_ITEM, TRAINER_GIMMICK_ITEM,
                    CONDITION_ITEM, CONDITION_SPECIES, CONDITION_ADVANCEMENT, REWARD_ITEM, REWARD_SPECIES,
                    REWARD_ADVANCEMENT, REWARD_CURRENCY, PRESENTATION_PROFILE, MID_PRESENTATION_PROFILE,
                    DETECTION_SOUND, APPEARANCE_ANIMATION -> true;
            default -> false;
        };
    }

    private int pickerCompactOptionCount() {
        return switch (pickerMode) {
            case BATTLE_TYPE, TRAINER_NAME_SOURCE, CONDITION_MODE -> 2;
            case FORMAT, TRIGGER_MODE, ROUND_MODE, REWARD_POLICY -> 3;
            case AI_SKILL, ROUND_AI -> 6;
            case TRAINER_GIMMICK_TYPE -> TrainerGimmick.TYPES.size();
            case CONDITION_TYPE -> CobbleTrainerRuleSchema.CONDITION_TYPES.size();
            case CONDITION_OP -> CobbleTrainerRuleSchema.conditionOps(selectedCondition().type()).size();
            case REWARD_MODE -> CobbleTrainerRuleSchema.ACTION_MODES.size();
            case REWARD_TYPE -> CobbleTrainerRuleSchema.REWARD_TYPES.size();
            case REWARD_WHEN -> CobbleTrainerRuleSchema.AFTER_ACTION_WHEN.size();
            case REWARD_OP -> CobbleTrainerRuleSchema.rewardOps(selectedReward().type()).size();
            // This refreshes the pose options as a side effect, so the box height matches the list
            // for the currently selected Pokémon.
            case APPEARANCE_POSE -> {
                refreshAppearanceOptions(selectedPokemon());
                yield appearancePoseOptions.size();
            }
            default -> 4;
        };
    }

    private JsonBox jsonBox() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        return new JsonBox(layout.x(), layout.y(), layout.width(), layout.height());
    }

    private int statsLabelWidth() {
        int width = 0;
        for (String key : STAT_KEYS) {
            width = Math.max(width, font.width(tr("screen.cobble_npc.trainer.stats.stat." + key)));
        }
        return width;
    }

    private StatsBox statsBox() {
        int columnWidth = Math.max(172, statsLabelWidth() + 12 + 56);
        for (String key : new String[]{
                "screen.cobble_npc.trainer.stats.iv.custom", "screen.cobble_npc.trainer.stats.iv.random",
                "screen.cobble_npc.trainer.stats.ev.custom", "screen.cobble_npc.trainer.stats.ev.default",
                "screen.cobble_npc.trainer.stats.preset.ev_zero"}) {
            columnWidth = Math.max(columnWidth, font.width(tr(key)) + 24);
        }
        columnWidth = Math.max(columnWidth,
                DrmEditorUi.contentButtonWidth(300, tr("screen.cobble_npc.trainer.stats.preset.zero"))
                        + 6
                        + DrmEditorUi.contentButtonWidth(300, tr("screen.cobble_npc.trainer.stats.preset.max")));
        // This makes three columns plus 84 px of padding, limited to the editor width. The height
        // is fixed, so the box is only centered and not resized vertically.
        int width = Math.min(columnWidth * 3 + 84, editorWidth() - 40);
        int height = 368;
        return new StatsBox((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    private void updateJsonScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        int total = filteredEntries().size();
        // Load rows are 22 px. The saved grab offset keeps the thumb under the cursor while
        // dragging.
        int visible = layout.visibleRows(22);
        jsonScroll = EditorFlyoutUi.loadScrollFromMouse(layout, total, visible, mouseY, jsonScrollbarGrabOffsetY);
    }

    private void updateDialogueScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        int total = filteredDialogueEntries().size();
        int visible = layout.visibleRows(22);
        dialogueScroll = EditorFlyoutUi.loadScrollFromMouse(layout, total, visible, mouseY, dialogueScrollbarGrabOffsetY);
    }

    /**
     * This spans from the party column to the inspector's right edge, so trainer sections use the
     * whole area beside the categories.
     */
    private TrainerBox trainerBox() {
        Layout layout = layout();
        int x = layout.categoryX() + layout.categoryW() + 12;
        int width = layout.inspectorX() + layout.inspectorW() - x;
        return new TrainerBox(x, 64, width, editorHeight() - 88);
    }

    private RoundSelectorLayout roundSelectorLayout(TrainerBox box) {
        int width = box.width() - 36;
        // The summary takes a third of the width, clamped to 180..260. A width of 900 gives 300,
        // which is capped to 260.
        int summaryWidth = Math.min(260, Math.max(180, width / 3));
        return new RoundSelectorLayout(box.x() + 18, box.y() + 66, width, 54, summaryWidth);
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private boolean isTrainerBattle() {
        return "trainer".equals(battleType);
    }

    private boolean isPokemonBattle() {
        return "pokemon".equals(battleType);
    }

    private boolean editingRoundPayload() {
        return editingRoundParty || editingRoundPokemon;
    }

    private String jsonKindForBattleType() {
        return jsonKindForBattleType(battleType);
    }

    /**
     * Any value other than "pokemon", including null, maps to the trainer kind.
     */
    private static String jsonKindForBattleType(String type) {
        return "pokemon".equals(type)
                ? "cobble_npc:pokemon_itself"
                : "cobble_npc:trainer";
    }

    private static boolean isProfileJsonKind(String kind) {
        return "cobble_npc:trainer".equals(kind)
                || "cobble_npc:pokemon_itself".equals(kind);
    }

    private String jsonFolderForBattleType() {
        return isPokemonBattle()
                ? "cobblemon/pokemon_itself"
                : "cobblemon/trainers";
    }

    private Component loadDomainText(String kind) {
        Component label = tr(kind.equals("cobble_npc:pokemon_itself")
                ? "apply.cobble_npc.pokemon_itself.button" : "apply.cobble_npc.trainer.button");
        return kind.equals(loadJsonKind) ? tr("screen.cobble_npc.trainer.load_domain.selected", label) : label;
    }

    /**
     * Only the two profile kinds are accepted, and reselecting the current kind does nothing.
     * Clearing listJsonKind, listRequested and the cached entries makes the list request again for
     * the new kind. Scroll and selection are reset so old indices do not point into the new
     * listing.
     */
    private void switchLoadJsonKind(String kind) {
        if (!isProfileJsonKind(kind) || kind.equals(loadJsonKind)) { return; }
        loadJsonKind = kind;
        trainerFiles.move("");
        listJsonKind = "";
        listRequested = false;
        serverEntries.clear();
        jsonScroll = 0;
        jsonLabels.reset();
        selectedJson = 0;
        init();
    }

    /**
     * Only the built-in default presets are swapped when the battle type flips. Any other profile
     * the user chose is kept.
     */
    private void updatePresentationForBattleType(String previousType) {
        if ("trainer".equals(previousType) && isPokemonBattle()
                && ("presets/vs_trainer.json".equals(presentationProfile)
                || "samples/sample_player_vs_npc_pose.json".equals(presentationProfile))) {
            presentationProfile = "presets/vs_pokemon.json";
        } else if ("pokemon".equals(previousType) && isTrainerBattle()
                && "presets/vs_pokemon.json".equals(presentationProfile)) {
            presentationProfile = "presets/vs_trainer.json";
        }
    }

    /**
     * A null previous type or an unchanged type leaves the load state alone. Otherwise the load
     * list switches to the new kind and is fetched again. The status message appears only when the
     * open file belongs to the other kind.
     */
    private void markJsonDomainChanged(String previousType) {
        if (previousType == null || previousType.equals(battleType)) { return; }
        loadJsonKind = jsonKindForBattleType();
        listJsonKind = "";
        listRequested = false;
        serverEntries.clear();
        jsonScroll = 0;
        jsonLabels.reset();
        selectedJson = 0;
        if (!currentPath.isBlank() && !currentJsonKind.isBlank()
                && !currentJsonKind.equals(jsonKindForBattleType())) {
            status = tr("screen.cobble_npc.trainer.status.folder_changed").getString();
        }
    }

}
