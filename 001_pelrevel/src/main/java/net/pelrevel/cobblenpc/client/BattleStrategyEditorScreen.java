/*
 * Lets the user edit one trainer's battle setup as a draft: a party of at most six slots, the AI
 * tuning, and the strategy plan inside a TrainerBrainDocument. Nearly every edit replaces `draft`
 * or `party`, re-runs the consultant's `analyze()` so `analysis` stays current, and calls `init()`
 * to rebuild every widget from that state. The tutorial, confirmation dialog, strategy picker and
 * option flyout are modal: each input handler and the renderer check them in a fixed order before
 * reaching the normal widgets. The whole editor is drawn at a `renderScale()` factor, so incoming
 * mouse coordinates are divided by that factor first. Apply passes copies of the result to the
 * SaveHandler, and closing with unsaved changes asks for confirmation.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.ai.consultant.BattleConsultant;
import net.pelrevel.cobblenpc.ai.consultant.BattleStrategyCatalog;
import net.pelrevel.cobblenpc.ai.consultant.TrainerAiAssessment;
import net.pelrevel.cobblenpc.ai.model.TrainerAiEngine;
import net.pelrevel.cobblenpc.ai.model.TrainerAiTuning;
import net.pelrevel.cobblenpc.ai.model.TrainerBrainDocument;
import net.pelrevel.cobblenpc.ai.model.TrainerItemPolicySettings;
import net.pelrevel.cobblenpc.ai.model.TrainerStrategyPlan;
import net.pelrevel.cobblenpc.ai.runtime.TrainerAiEngineSupport;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.DrmUiTextColors;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Battle strategy consultant screen. Edits a trainer's party, AI tuning and
 * strategy document, and hands the result to the save handler on apply.
 */
final class BattleStrategyEditorScreen extends Screen {
    /**
     * Vertical step between stacked controls. Several offsets below are derived from it:
     * AI_PRESET_Y_OFFSET is 22 * 2 + 18 = 62, which puts the preset row below the engine and
     * enabled rows.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Consultant mode ids, in tab order. Each id also forms translation keys, and other methods
     * compare `draft.consultant().mode()` against these same literals to choose which controls and
     * actions appear.
     */
    private static final List<String> MODES = List.of(
            "analyze_current_party",
            "improve_existing_party",
            "build_from_strategy");
    /**
     * Engine ids offered by the AI engine flyout. They are compared with `TrainerAiEngine` ids to
     * decide which tuning controls, policy controls and analysis text are shown.
     */
    private static final List<String> AI_ENGINES = List.of("drm", "rct", "cobblemon");
    /**
     * Preset ids passed to `TrainerAiTuning.preset`. A preset button is drawn as selected when its
     * id equals the tuning's `matchingPreset()`.
     */
    private static final List<String> AI_PRESETS = List.of("beginner", "standard", "expert", "boss");
    private static final int AI_PRESET_Y_OFFSET = ROW_HEIGHT * 2 + 18;
    /**
     * Top of the six custom tuning rows, relative to `contentY`. Their heading is drawn 15 pixels
     * above this point, and the summary document starts 8 pixels below the last row.
     */
    private static final int AI_TUNING_Y_OFFSET = 104;
    /**
     * Item details heading offset: 22 * 3 + 12 = 78. The heading's divider is at 78 + 13 = 91, and
     * the item controls start just below it at ITEM_SETTINGS_CONTROL_Y_OFFSET (97).
     */
    private static final int ITEM_SETTINGS_SECTION_Y_OFFSET = ROW_HEIGHT * 3 + 12;
    private static final int ITEM_SETTINGS_CONTROL_Y_OFFSET = 97;
    /**
     * Placed below the six item rows: the last row starts at 97 + 22 * 5 = 207 and ends at 227.
     * The scope heading and its wrapped text follow at 239.
     */
    private static final int POLICY_SCOPE_SECTION_Y_OFFSET = 239;
    /**
     * Values listed by `openOptions` for the switch, item and gimmick policy buttons. Each value
     * also forms a translation key under its group.
     */
    private static final List<String> SWITCH_POLICIES = List.of("never", "forced_only", "smart");
    private static final List<String> ITEM_POLICIES = List.of(
            "disabled", "conservative", "smart");
    private static final List<String> GIMMICK_POLICIES = List.of("disabled", "ace_only", "smart");
    /**
     * Only these tactics get toggle rows. Any other tactic in the plan's set is left alone by
     * `toggleTactic`, because that method edits only the one id it is given.
     */
    private static final List<String> EDITABLE_TACTICS = List.of(
            "open_with_weather", "preserve_ace", "prioritize_confirmed_ko");
    /**
     * Bare type ids that `localizedSubject` recognises and translates as type names, even when the
     * subject has no "type." prefix.
     */
    private static final Set<String> TYPE_IDS = Set.of(
            "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison",
            "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");

    /**
     * Screen shown again by `closeImmediately`, both after apply and after a confirmed discard.
     */
    private final Screen parent;
    /**
     * Working party that edits and generation change. The constructor trims it to six entries, and
     * the generator callback trims it again.
     */
    private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
    /**
     * Immutable snapshot of the starting party. Reset restores from it, and `onClose` compares
     * against it to detect unsaved changes.
     */
    private final List<CobbleTrainerData.PokemonSlot> originalParty;
    private final int originalAiSkill;
    private final SaveHandler onApply;
    /**
     * Starting document. Reset restores it, and `onClose` compares it with `draft` through
     * `equals`.
     */
    private final TrainerBrainDocument original;
    private final BattleConsultant consultant = new BattleConsultant();
    private final DrmOptionFlyout flyout = new DrmOptionFlyout();
    private final BattleStrategyPickerFlyout strategyPicker = new BattleStrategyPickerFlyout();
    private final DrmLabelList memberLabels = new DrmLabelList();
    private final DrmLabelDocument analysisDocument = new DrmLabelDocument();
    private final DrmLabelDocument aiSummaryDocument = new DrmLabelDocument();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    /**
     * One padlock per analysed member, in the same order as `analysis.members()`. The locks are
     * not added as screen widgets: the member list's trailing callback positions and renders them,
     * and click handling reaches them through the list's action index.
     */
    private final List<Button> memberLocks = new ArrayList<>();
    /**
     * Deferred hover-region registrations. `render` clears the hover controller every frame and
     * re-runs each binding, so regions follow widgets that move, such as padlocks inside the
     * scrolling member list.
     */
    private final List<Runnable> hoverBindings = new ArrayList<>();
    /**
     * Mouse position handed to the member list. `renderEditor` moves it to -10000 while any modal
     * is open, so no row behind the modal shows hover.
     */
    private int renderMouseX;
    private int renderMouseY;
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();

    /**
     * Edited document. It is always replaced with the result of a `with...` call, never changed in
     * place; `analyze()` reads it together with `party`.
     */
    private TrainerBrainDocument draft;
    /**
     * Mirrors `draft.tuning().aiSkill()`. `setTuning` keeps it in step; it is passed to the save
     * handler and compared in `onClose`.
     */
    private int aiSkill;
    /**
     * Must be set before any widget or frame is built, because many builders and draw methods read
     * it. The constructor calls `analyze()` for this reason.
     */
    private BattleConsultant.Analysis analysis;
    /**
     * Footer message. Most edits clear it; plan application, re-analysis and party generation set
     * it.
     */
    private Component status = Component.empty();
    /**
     * Screen-only view state, not stored in the draft. Each new screen starts on the AI tab and
     * with PRESERVE_AND_FILL.
     */
    private PlanCategory planCategory = PlanCategory.AI;
    private ImprovementPolicy improvementPolicy = ImprovementPolicy.PRESERVE_AND_FILL;
    /**
     * Loaded from and written back to BattleStrategyHelpPreferences, so the hover toggle persists
     * across screens.
     */
    private boolean hoverTooltipsEnabled = BattleStrategyHelpPreferences.hoverTooltips();
    private boolean tutorialOpen;
    private int tutorialPage;
    // Kept so item setting changes can resync the numeric fields without
    // rebuilding the screen while a value is being typed.
    private EditBox itemPriorityField;
    private EditBox itemHealingThresholdField;
    private EditBox itemBoostTurnField;

    /**
     * Builds the starting state. A null party gives an empty list, and the party is cut to its
     * first six slots. The `aiSkill` argument is clamped to 0..5 (for example, 9 becomes 5) and is
     * used only when `brain` is null, to build default documents. Otherwise the skill comes from
     * the brain's tuning.
     */
    BattleStrategyEditorScreen(Screen parent, List<CobbleTrainerData.PokemonSlot> party, int aiSkill,
                               TrainerBrainDocument brain, SaveHandler onApply) {
        super(Component.translatable("screen.cobble_npc.battle_strategy.title"));
        this.parent = parent;
        if (party != null) this.party.addAll(party.stream().limit(6).toList());
        originalParty = List.copyOf(this.party);
        int legacySkill = Math.max(0, Math.min(5, aiSkill));
        original = brain == null
                ? TrainerBrainDocument.defaults(legacySkill, this.party)
                : brain;
        // Taken from the document rather than the argument, so reset, save and change detection
        // all agree with the tuning.
        this.aiSkill = original.tuning().aiSkill();
        originalAiSkill = this.aiSkill;
        draft = original;
        this.onApply = onApply;
        // Runs before `init`, because every widget builder dereferences `analysis`.
        analyze();
        // The tutorial opens automatically until `finishTutorial` has recorded that it was seen.
        tutorialOpen = !BattleStrategyHelpPreferences.tutorialSeen();
    }

    /**
     * Rebuilds every widget from current state and is called after almost every change. It closes
     * both flyouts and the strategy picker, so any rebuild dismisses an open menu. It also drops
     * hover bindings and locks before the builders add them again.
     */
    @Override
    protected void init() {
        clearWidgets();
        // The picker and the confirmation dialog are bound before the tutorial check, so their
        // listeners exist even when only the tutorial buttons are built.
        strategyPicker.bind(this, listener -> addRenderableWidget(listener));
        confirmation.bind(this, listener -> addRenderableWidget(listener));
        hoverText.clearRegions();
        hoverBindings.clear();
        memberLocks.clear();
        flyout.close();
        strategyPicker.close();
        // Cleared so that `setItemSettings` never writes into fields from an earlier build that
        // are no longer on screen.
        itemPriorityField = null;
        itemHealingThresholdField = null;
        itemBoostTurnField = null;
        Layout layout = layout();
        // While the tutorial is open, only its own buttons are added; `renderEditor` skips normal
        // widget rendering in that state.
        if (tutorialOpen) { addTutorialControls(); return; }
        addModeButtons(layout);
        addPlanCategoryButtons(layout);
        addPlanControls(layout);
        addPartyControls(layout);
        addHelpControls(layout);

        DrmEditorUi.addNavigation(this, this::toolbar, () -> {});
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.common.apply"), b -> applyAndClose());
        // Reset restores the draft, the skill and the party from the snapshots, then re-analyses
        // before `init`, because the builders read `analysis`.
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.trainer.reset"), b -> {
            draft = original;
            aiSkill = originalAiSkill;
            party.clear();
            party.addAll(originalParty);
            analyze();
            init();
        });
        int footerY = 16;
        addButton(228, footerY, 72, tr("screen.cobble_npc.common.close"), b -> onClose());
        addButton(308, footerY, 98, tr("screen.cobble_npc.battle_strategy.analyze_again"),
                b -> analyzeAgain());
        // The footer action's label depends on the mode. Its enabled state is computed once per
        // build, which is enough because every mode or plan change calls `init`.
        String mode = draft.consultant().mode();
        Component actionLabel = tr("screen.cobble_npc.battle_strategy.action." + mode);
        Button modeAction = addButton(414, footerY, 132, actionLabel, b -> modeAction());
        modeAction.active = modeActionAvailable();
    }

    /**
     * Toolbar buttons sit on a fixed row at y 16. The wrapper ignores presses while the tutorial
     * or any flyout, picker or confirmation is open, so a toolbar press cannot act behind a modal.
     */
    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.toolbarButton(
                x, 16, 20, label, icon, b -> {
                    if (!tutorialOpen && !strategyPicker.isOpen() && !flyout.isOpen()
                            && !confirmation.isOpen()) action.onPress(b);
                }));
    }

    /**
     * Lays the three mode tabs across the panel. The last tab takes the remainder so the row fills
     * the width exactly: for width 500, tabWidth = (500 - 12) / 3 = 162, and the last tab is 500 -
     * 2 * 168 = 164. Choosing a mode re-analyses and rebuilds, because the mode changes party
     * controls, availability and the footer action.
     */
    private void addModeButtons(Layout layout) {
        int x = layout.x() + 16;
        int y = layout.y() + 76;
        int width = layout.width() - 32;
        int gap = 6;
        int tabWidth = (width - gap * 2) / 3;
        for (int index = 0; index < MODES.size(); index++) {
            String mode = MODES.get(index);
            Button modeButton = addRenderableWidget(DrmEditorUi.selectionButton(x + index * (tabWidth + gap), y,
                    index == MODES.size() - 1 ? width - index * (tabWidth + gap) : tabWidth, 20,
                    tr("screen.cobble_npc.battle_strategy.mode." + mode),
                    () -> mode.equals(draft.consultant().mode()),
                    button -> {
                        draft = draft.withConsultant(draft.consultant().withMode(mode));
                        status = Component.empty();
                        analyze();
                        init();
                    }));
            addHelp(modeButton, "screen.cobble_npc.battle_strategy.help.mode." + mode);
        }
    }

    /**
     * Splits the left column into one tab per PlanCategory, with 4-pixel gaps and the remainder on
     * the last tab. For width 250: (250 - 12) / 4 = 59, and the last tab is 250 - 3 * 63 = 61.
     * Switching tabs only rebuilds the widgets; it does not re-analyse.
     */
    private void addPlanCategoryButtons(Layout layout) {
        int gap = 4;
        int width = layout.leftWidth();
        int tabWidth = (width - gap * (PlanCategory.values().length - 1))
                / PlanCategory.values().length;
        for (int index = 0; index < PlanCategory.values().length; index++) {
            PlanCategory category = PlanCategory.values()[index];
            int buttonX = layout.leftX() + index * (tabWidth + gap);
            int buttonWidth = index == PlanCategory.values().length - 1
                    ? width - index * (tabWidth + gap)
                    : tabWidth;
            Button categoryButton = addRenderableWidget(DrmEditorUi.selectionButton(buttonX, layout.categoryY(),
                    buttonWidth, 20, tr("screen.cobble_npc.battle_strategy.category." + category.id),
                    () -> planCategory == category,
                    button -> { planCategory = category; status = Component.empty(); init(); }));
            addHelp(categoryButton, "screen.cobble_npc.battle_strategy.help.category." + category.id);
        }
    }

    /**
     * Only the selected category's controls are built; `drawPlanCategoryContext` draws the
     * matching labels.
     */
    private void addPlanControls(Layout layout) {
        switch (planCategory) {
            case AI -> addAiControls(layout);
            case STRATEGY -> addStrategyControls(layout);
            case POLICIES -> addPolicyControls(layout);
            case ROLES -> addRoleControls(layout);
        }
    }

    /**
     * Builds the engine button and the enabled switch, then branches on the engine. Non-DRM
     * engines get a single decision-quality row at row 2 and stop. The DRM engine gets the preset
     * row and six tuning rows. Tuning setters go through `setTuning`, which re-analyses without
     * rebuilding, so a field keeps focus while the user types into it.
     */
    private void addAiControls(Layout layout) {
        int x = layout.leftX();
        int width = layout.leftWidth();
        int y = layout.contentY();
        boolean drmEngine = TrainerAiEngine.DRM.id().equals(draft.aiEngine());
        Button aiEngine = addSettingButton(x, y, width, tr("screen.cobble_npc.battle_strategy.ai_engine"),
                valueText("ai_engine", draft.aiEngine()), this::openAiEngineOptions);
        // When RCT is selected but not available, the hover text uses the unavailable key instead
        // of the engine's own help.
        addHelp(aiEngine, TrainerAiEngine.RCT.id().equals(draft.aiEngine())
                        && !TrainerAiEngineSupport.isRctAvailable()
                ? "screen.cobble_npc.battle_strategy.help.ai_engine.rct_unavailable"
                : "screen.cobble_npc.battle_strategy.help.ai_engine." + draft.aiEngine());
        Button enabled = addSwitch(x, y + ROW_HEIGHT, width, tr("screen.cobble_npc.battle_strategy.enabled"),
                draft::enabled, b -> { draft = draft.withEnabled(!draft.enabled()); init(); });
        addHelp(enabled, "screen.cobble_npc.battle_strategy.help.enabled");
        if (!drmEngine) {
            addNumericControl(x, y + ROW_HEIGHT * 2, width, "decision_quality",
                    () -> draft.tuning().decisionQuality(),
                    value -> setTuning(draft.tuning().withDecisionQuality(value)));
            return;
        }
        int gap = 4;
        // Same remainder scheme as the tabs: for width 250, (250 - 12) / 4 = 59 per preset, and
        // the last button is 61 wide.
        int presetWidth = (width - gap * (AI_PRESETS.size() - 1)) / AI_PRESETS.size();
        for (int index = 0; index < AI_PRESETS.size(); index++) {
            String preset = AI_PRESETS.get(index);
            int buttonX = x + index * (presetWidth + gap);
            int buttonWidth = index == AI_PRESETS.size() - 1
                    ? width - index * (presetWidth + gap)
                    : presetWidth;
            Button presetButton = addRenderableWidget(DrmEditorUi.selectionButton(buttonX,
                    y + AI_PRESET_Y_OFFSET, buttonWidth, 20,
                    tr("screen.cobble_npc.battle_strategy.ai_preset." + preset),
                    () -> preset.equals(draft.tuning().matchingPreset()),
                    button -> { setTuning(TrainerAiTuning.preset(preset)); init(); }));
            addHelp(presetButton, "screen.cobble_npc.battle_strategy.help.ai_preset." + preset);
        }
        int tuningY = y + AI_TUNING_Y_OFFSET;
        addNumericControl(x, tuningY, width, "decision_quality", () -> draft.tuning().decisionQuality(),
                value -> setTuning(draft.tuning().withDecisionQuality(value)));
        addNumericControl(x, tuningY + ROW_HEIGHT, width, "knowledge", () -> draft.tuning().knowledge(),
                value -> setTuning(draft.tuning().withKnowledge(value)));
        addNumericControl(x, tuningY + ROW_HEIGHT * 2, width, "aggression", () -> draft.tuning().aggression(),
                value -> setTuning(draft.tuning().withAggression(value)));
        addNumericControl(x, tuningY + ROW_HEIGHT * 3, width, "defense", () -> draft.tuning().defense(),
                value -> setTuning(draft.tuning().withDefense(value)));
        addNumericControl(x, tuningY + ROW_HEIGHT * 4, width, "trickery", () -> draft.tuning().trickery(),
                value -> setTuning(draft.tuning().withTrickery(value)));
        addNumericControl(x, tuningY + ROW_HEIGHT * 5, width, "switching", () -> draft.tuning().switching(),
                value -> setTuning(draft.tuning().withSwitching(value)));
    }

    /**
     * In analyze mode the strategy button shows the consultant's recommended strategy and is
     * disabled. In the other modes it shows and edits the plan's primary strategy. The tactic
     * toggles follow on rows 1 to 3 below it.
     */
    private void addStrategyControls(Layout layout) {
        int x = layout.leftX();
        int width = layout.leftWidth();
        int y = layout.contentY();
        boolean analyzeMode = "analyze_current_party".equals(
                draft.consultant().mode());
        String displayedStrategy = analyzeMode
                ? analysis.recommendedStrategy()
                : draft.strategyPlan().primary();
        Button strategyButton = addSettingButton(x, y, width,
                tr("screen.cobble_npc.battle_strategy.strategy"),
                valueText("strategy", displayedStrategy),
                this::openStrategyOptions);
        strategyButton.active = !analyzeMode;
        addHelp(strategyButton, "screen.cobble_npc.battle_strategy.help.strategy");
        for (int index = 0; index < EDITABLE_TACTICS.size(); index++) {
            String tactic = EDITABLE_TACTICS.get(index);
            Button tacticButton = addSwitch(x, y + ROW_HEIGHT * (index + 1), width,
                    tr("screen.cobble_npc.battle_strategy.tactic." + tactic),
                    () -> draft.strategyPlan().tactics().contains(tactic),
                    button -> toggleTactic(tactic));
            addHelp(tacticButton, "screen.cobble_npc.battle_strategy.help.tactic." + tactic);
        }
    }

    /**
     * Builds nothing for non-DRM engines; for them `drawPlanCategoryContext` draws the
     * external-engine note instead. The three policy buttons open `openOptions`, whose callback
     * re-analyses and rebuilds. The item detail controls write through `setItemSettings`, which
     * updates the item policy button label in place.
     */
    private void addPolicyControls(Layout layout) {
        if (!TrainerAiEngine.DRM.id().equals(draft.aiEngine())) return;
        int x = layout.leftX();
        int width = layout.leftWidth();
        int y = layout.contentY();
        Button switchPolicy = addSettingButton(x, y, width,
                tr("screen.cobble_npc.battle_strategy.switch_policy"),
                valueText("switch_policy", draft.strategyPlan().switchPolicy()),
                b -> openOptions(b, "switch_policy", draft.strategyPlan().switchPolicy(),
                        SWITCH_POLICIES,
                        value -> draft = draft.withStrategyPlan(
                                draft.strategyPlan().withSwitchPolicy(value))));
        addHelp(switchPolicy, "screen.cobble_npc.battle_strategy.help.switch_policy."
                + draft.strategyPlan().switchPolicy());
        Button itemPolicy = addSettingButton(x, y + ROW_HEIGHT, width,
                tr("screen.cobble_npc.battle_strategy.item_policy"),
                itemPolicyValueText(),
                b -> openOptions(b, "item_policy", draft.strategyPlan().itemPolicy(),
                        ITEM_POLICIES,
                        value -> draft = draft.withStrategyPlan(
                                draft.strategyPlan().withItemPolicy(value))));
        // The help is supplied lazily, so hovering always shows the current item numbers rather
        // than those from when the widgets were built.
        addHelp(itemPolicy, () -> itemPolicyHelpText(draft.strategyPlan()));
        Button gimmickPolicy = addSettingButton(x, y + ROW_HEIGHT * 2, width,
                tr("screen.cobble_npc.battle_strategy.gimmick_policy"),
                valueText("gimmick_policy", draft.strategyPlan().gimmickPolicy()),
                b -> openOptions(b, "gimmick_policy", draft.strategyPlan().gimmickPolicy(),
                        GIMMICK_POLICIES,
                        value -> draft = draft.withStrategyPlan(
                                draft.strategyPlan().withGimmickPolicy(value))));
        addHelp(gimmickPolicy, "screen.cobble_npc.battle_strategy.help.gimmick_policy."
                + draft.strategyPlan().gimmickPolicy());
        int detailsY = y + ITEM_SETTINGS_CONTROL_Y_OFFSET;
        // The fields are kept in members so `setItemSettings` can push normalised values back into
        // them. Priority and healing threshold range 0..100; the boost turn limit ranges 0..10.
        itemPriorityField = addBoundedNumericControl(x, detailsY, width,
                () -> draft.strategyPlan().itemSettings().priority(), 0, 100,
                "screen.cobble_npc.battle_strategy.help.item_setting.priority",
                value -> setItemSettings(editableItemSettings().withPriority(value), itemPolicy));
        itemHealingThresholdField = addBoundedNumericControl(x, detailsY + ROW_HEIGHT, width,
                () -> draft.strategyPlan().itemSettings().healingThresholdPercent(), 0, 100,
                "screen.cobble_npc.battle_strategy.help.item_setting.healing_threshold",
                value -> setItemSettings(
                        editableItemSettings().withHealingThresholdPercent(value), itemPolicy));
        itemBoostTurnField = addBoundedNumericControl(x, detailsY + ROW_HEIGHT * 2, width,
                () -> draft.strategyPlan().itemSettings().boostTurnLimit(), 0, 10,
                "screen.cobble_npc.battle_strategy.help.item_setting.boost_turn_limit",
                value -> setItemSettings(editableItemSettings().withBoostTurnLimit(value), itemPolicy));
        // Each toggle starts from `editableItemSettings()`, so the first toggle on settings whose
        // priority is 0 also lifts priority to 50.
        Button revive = addSwitch(x, detailsY + ROW_HEIGHT * 3, width,
                tr("screen.cobble_npc.battle_strategy.item_setting.revive"),
                () -> draft.strategyPlan().itemSettings().allowRevive(),
                b -> setItemSettings(editableItemSettings()
                        .withAllowRevive(!draft.strategyPlan().itemSettings().allowRevive()),
                        itemPolicy));
        addHelp(revive, "screen.cobble_npc.battle_strategy.help.item_setting.revive");
        Button statusCure = addSwitch(x, detailsY + ROW_HEIGHT * 4, width,
                tr("screen.cobble_npc.battle_strategy.item_setting.status_cure"),
                () -> draft.strategyPlan().itemSettings().allowStatusCure(),
                b -> setItemSettings(editableItemSettings()
                        .withAllowStatusCure(!draft.strategyPlan().itemSettings().allowStatusCure()),
                        itemPolicy));
        addHelp(statusCure, "screen.cobble_npc.battle_strategy.help.item_setting.status_cure");
        Button ppRestore = addSwitch(x, detailsY + ROW_HEIGHT * 5, width,
                tr("screen.cobble_npc.battle_strategy.item_setting.pp_restore"),
                () -> draft.strategyPlan().itemSettings().allowPpRestore(),
                b -> setItemSettings(editableItemSettings()
                        .withAllowPpRestore(!draft.strategyPlan().itemSettings().allowPpRestore()),
                        itemPolicy));
        addHelp(ppRestore, "screen.cobble_npc.battle_strategy.help.item_setting.pp_restore");
    }

    /**
     * Lead and ace buttons show the explicit slot, or "auto" together with the slot the consultant
     * would pick for the target strategy. Pressing a button advances it with `cycleSlot`.
     */
    private void addRoleControls(Layout layout) {
        int x = layout.leftX();
        int width = layout.leftWidth();
        int y = layout.contentY();
        BattleConsultant.SlotSelection automaticSlots =
                consultant.suggestedSlots(analysis, analysis.targetStrategy());
        Button lead = addSettingButton(x, y, width, tr("screen.cobble_npc.battle_strategy.lead"),
                slotValueText(draft.strategyPlan().leadSlot(), automaticSlots.leadSlot()),
                b -> cycleSlot(true));
        addHelp(lead, "screen.cobble_npc.battle_strategy.help.lead");
        Button ace = addSettingButton(x, y + ROW_HEIGHT, width, tr("screen.cobble_npc.battle_strategy.ace"),
                slotValueText(draft.strategyPlan().aceSlot(), automaticSlots.aceSlot()),
                b -> cycleSlot(false));
        addHelp(ace, "screen.cobble_npc.battle_strategy.help.ace");
    }

    /**
     * Outside improve mode the member list is shown without locks, and its click handler does
     * nothing. In improve mode the policy buttons come first, then one padlock per analysed
     * member. Locks must exist before `configureMembers` runs, because its trailing callback
     * indexes `memberLocks`. A row click is forwarded to that row's lock only when the lock is
     * active.
     */
    private void addPartyControls(Layout layout) {
        int x = layout.middleX();
        int width = layout.middleWidth();
        boolean improveMode = "improve_existing_party".equals(
                draft.consultant().mode());
        if (!improveMode) {
            configureMembers(layout);
            memberLabels.bind(this, listener -> addRenderableWidget(listener),
                    tr("screen.cobble_npc.battle_strategy.section.party"), index -> {});
            return;
        }
        addImprovementPolicyControls(x, layout.contentY(), width);
        Set<Integer> locks = draft.consultant().lockedSlots();
        for (BattleConsultant.MemberAnalysis member : analysis.members()) {
            boolean preserveAll = improvementPolicy == ImprovementPolicy.PRESERVE_AND_FILL;
            // Under PRESERVE_AND_FILL every member shows as locked and its lock is disabled,
            // whatever `lockedSlots` holds. The captured `locked` value stays correct because each
            // toggle rebuilds the screen.
            boolean locked = preserveAll || locks.contains(member.slot());
            Button button = DrmEditorUi.padlockButton(0, 0,
                    tr(locked ? "screen.cobble_npc.battle_strategy.unlock"
                            : "screen.cobble_npc.battle_strategy.lock"),
                    () -> locked, b -> toggleLock(member.slot()));
            button.active = !preserveAll;
            memberLocks.add(button);
        }
        configureMembers(layout);
        memberLabels.bind(this, listener -> addRenderableWidget(listener),
                tr("screen.cobble_npc.battle_strategy.section.party"), index -> {
                    if (index >= 0 && index < memberLocks.size()
                            && memberLocks.get(index).active) {
                        memberLocks.get(index).onPress();
                    }
                });
    }

    /**
     * Two buttons side by side. half = (width - 4) / 2, and the second takes width - half - 4,
     * absorbing any odd pixel: for width 301, half is 148 and the second button is 149. Changing
     * the policy re-analyses, because mutable slot counts and availability depend on it.
     */
    private void addImprovementPolicyControls(int x, int y, int width) {
        int gap = 4;
        int half = (width - gap) / 2;
        for (int index = 0; index < ImprovementPolicy.values().length; index++) {
            ImprovementPolicy policy = ImprovementPolicy.values()[index];
            int buttonX = x + index * (half + gap);
            int buttonWidth = index == ImprovementPolicy.values().length - 1
                    ? width - half - gap
                    : half;
            Button policyButton = addRenderableWidget(DrmEditorUi.selectionButton(buttonX, y, buttonWidth, 20,
                    tr("screen.cobble_npc.battle_strategy.improvement_policy." + policy.id),
                    () -> improvementPolicy == policy,
                    button -> {
                        improvementPolicy = policy;
                        status = Component.empty();
                        analyze();
                        init();
                    }));
            addHelp(policyButton,
                    "screen.cobble_npc.battle_strategy.help.improvement_policy." + policy.id);
        }
    }

    /**
     * Adds hover-only regions over the round summary text, the party heading and the analysis
     * heading. It also adds the "?" button, which reopens the tutorial at page 0, and the "i"
     * toggle, which flips hover tooltips and stores the choice in preferences.
     */
    private void addHelpControls(Layout layout) {
        int y = layout.y() + 7;
        addHelp(layout.x() + layout.width() - 262, layout.y() + 9, 184, 16,
                "screen.cobble_npc.battle_strategy.help.round_summary");
        addHelp(layout.middleX(), layout.categoryY() - 18, layout.middleWidth(), 18,
                "screen.cobble_npc.battle_strategy.help.party_roles");
        addHelp(layout.rightX(), layout.categoryY() - 18, layout.rightWidth(), 18,
                "screen.cobble_npc.battle_strategy.help.analysis_panel");
        Button tutorial = addButton(layout.x() + layout.width() - 68, y, 20,
                Component.literal("?"), b -> {
                    tutorialPage = 0;
                    tutorialOpen = true;
                    init();
                });
        Button hover = addRenderableWidget(DrmEditorUi.selectionButton(layout.x() + layout.width() - 40, y,
                20, 20, Component.literal("i"), () -> hoverTooltipsEnabled, button -> {
                    hoverTooltipsEnabled = !hoverTooltipsEnabled;
                    BattleStrategyHelpPreferences.setHoverTooltips(hoverTooltipsEnabled);
                    init();
                }));
        addHelp(tutorial, "screen.cobble_npc.battle_strategy.help.tutorial_button");
        addHelp(hover, hoverTooltipsEnabled
                ? "screen.cobble_npc.battle_strategy.help.hover_on"
                : "screen.cobble_npc.battle_strategy.help.hover_off");
    }

    /**
     * Positions the tutorial's buttons from the overlay geometry. "Previous" is disabled on page
     * 0. The second button becomes "done" on the last page: with five pages, page 4 gives 4 + 1 >=
     * 5. "Done" and "close" both call `finishTutorial`.
     */
    private void addTutorialControls() {
        BattleStrategyTutorialOverlay.Geometry geometry =
                BattleStrategyTutorialOverlay.geometry(editorWidth(), editorHeight());
        Button previous = addButton(geometry.contentX(), geometry.buttonY(), 78,
                tr("screen.cobble_npc.battle_strategy.tutorial.previous"), b -> {
                    tutorialPage = Math.max(0, tutorialPage - 1);
                    init();
                });
        previous.active = tutorialPage > 0;
        boolean last = tutorialPage + 1 >= BattleStrategyTutorialOverlay.pageCount();
        addButton(geometry.contentX() + 86, geometry.buttonY(), 78,
                tr(last ? "screen.cobble_npc.battle_strategy.tutorial.done"
                        : "screen.cobble_npc.battle_strategy.tutorial.next"), b -> {
                    if (last) finishTutorial();
                    else {
                        tutorialPage++;
                        init();
                    }
                });
        addButton(geometry.x() + geometry.width() - 94, geometry.buttonY(), 70,
                tr("screen.cobble_npc.battle_strategy.tutorial.close"), b -> finishTutorial());
    }

    /**
     * Records the tutorial as seen, so later screens do not open it automatically, then rebuilds
     * the normal editor.
     */
    private void finishTutorial() {
        tutorialOpen = false;
        BattleStrategyHelpPreferences.setTutorialSeen();
        init();
    }

    /**
     * Offers every catalog strategy with its availability for the current mode, its fit score from
     * the analysis (0.0 when the analysis has no fit for it), and its catalog categories and
     * search tags. Picking one sets the primary strategy and replaces the tactic set with that
     * strategy's default tactics, discarding any toggled tactics.
     */
    private void openStrategyOptions(Button button) {
        String current = draft.strategyPlan().primary();
        List<BattleStrategyPickerFlyout.Option> options = BattleStrategyCatalog.ALL.stream()
                .map(value -> {
                    BattleConsultant.StrategyAvailability availability = strategyAvailability(value);
                    double score = analysis.strategies().stream()
                            .filter(fit -> fit.strategyId().equals(value))
                            .mapToDouble(BattleConsultant.StrategyFit::score)
                            .findFirst()
                            .orElse(0.0);
                    BattleStrategyCatalog.StrategyDefinition definition =
                            BattleStrategyCatalog.definition(value);
                    return new BattleStrategyPickerFlyout.Option(
                            value,
                            tr("screen.cobble_npc.battle_strategy.strategy." + value),
                            availability.state(),
                            availability.requiredChanges(),
                            score,
                            definition.categories(),
                            definition.searchTags());
                })
                .toList();
        strategyPicker.open(font, tr("screen.cobble_npc.battle_strategy.strategy"), current,
                options, editorWidth(), editorHeight(), value -> {
                    TrainerStrategyPlan plan = draft.strategyPlan()
                            .withPrimary(value)
                            .withTactics(BattleStrategyCatalog.defaultTactics(value));
                    draft = draft.withStrategyPlan(plan);
                    status = Component.empty();
                    analyze();
                    init();
                });
    }

    /**
     * RCT stays in the list when it is not available, but it is disabled and labelled with the
     * unavailable key. Choosing an engine rebuilds the widgets so the engine-dependent AI and
     * policy controls change.
     */
    private void openAiEngineOptions(Button button) {
        boolean rctAvailable = TrainerAiEngineSupport.isRctAvailable();
        List<DrmOptionFlyout.Option> options = AI_ENGINES.stream()
                .map(value -> {
                    boolean enabled =
                            !TrainerAiEngine.RCT.id().equals(value) || rctAvailable;
                    String suffix = TrainerAiEngine.RCT.id().equals(value) && !rctAvailable
                            ? "rct_unavailable"
                            : value;
                    return new DrmOptionFlyout.Option(value,
                            tr("screen.cobble_npc.battle_strategy.ai_engine." + suffix),
                            enabled);
                })
                .toList();
        flyout.open(font, tr("screen.cobble_npc.battle_strategy.ai_engine"),
                draft.aiEngine(), options, button.getX(), button.getY(),
                editorWidth(), editorHeight(), value -> {
                    draft = draft.withAiEngine(value);
                    status = Component.empty();
                    init();
                });
    }

    /**
     * Generic flyout for one string setting, opened at the pressed button's position. After the
     * caller's `selection` writes the value into the draft, the status is cleared, the analysis
     * re-runs and the widgets are rebuilt.
     */
    private void openOptions(Button button, String group, String current, List<String> values,
                             Consumer<String> selection) {
        List<DrmOptionFlyout.Option> options = values.stream()
                .map(value -> DrmOptionFlyout.Option.enabled(value, optionText(group, value)))
                .toList();
        flyout.open(font, tr("screen.cobble_npc.battle_strategy." + group), current, options,
                button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                    selection.accept(value);
                    status = Component.empty();
                    analyze();
                    init();
                });
    }

    /**
     * Replaces the tuning and copies its skill into `aiSkill`, so save and change detection use
     * the same value. It deliberately does not call `init`, so a numeric field being typed into is
     * not recreated.
     */
    private void setTuning(TrainerAiTuning tuning) {
        draft = draft.withTuning(tuning);
        aiSkill = tuning.aiSkill();
        status = Component.empty();
        analyze();
    }

    /**
     * Tuning rows share the 0..100 range and take their help key from the tuning id.
     */
    private void addNumericControl(int x, int y, int width, String id, IntSupplier getter,
                                   Consumer<Integer> setter) {
        addBoundedNumericControl(x, y, width, getter, 0, 100,
                "screen.cobble_npc.battle_strategy.help.ai_tuning." + id, setter);
    }

    /**
     * Right-aligns a "-" button, a text field and a "+" button in the row. The block is 24 * 2 +
     * 46 + 4 * 2 = 102 pixels wide, which is why row labels are limited to width - 110. The field
     * holds at most as many characters as the maximum has digits: 3 for 100, 2 for 10. The
     * returned field lets callers resync it later.
     */
    private EditBox addBoundedNumericControl(int x, int y, int width, IntSupplier getter,
                                     int minimum, int maximum, String helpKey,
                                     Consumer<Integer> setter) {
        int plusWidth = 24;
        int fieldWidth = 46;
        int gap = 4;
        int controlsWidth = plusWidth * 2 + fieldWidth + gap * 2;
        int controlsX = x + width - controlsWidth;
        EditBox field = DrmEditorUi.textField(font, controlsX + plusWidth + gap, y,
                fieldWidth, 20, Component.empty());
        field.setMaxLength(Integer.toString(maximum).length());
        field.setFilter(value -> validBoundedIntegerText(value, minimum, maximum));
        field.setValue(Integer.toString(getter.getAsInt()));
        // Applies typed values immediately, but only when they differ from the getter. A
        // `setValue` that echoes the current value therefore does not re-run the setter and the
        // analysis.
        field.setResponder(value -> {
            if (value.isBlank()) return; // Let Backspace pass through an empty state.
            try {
                int parsed = Integer.parseInt(value);
                if (parsed != getter.getAsInt()) setter.accept(parsed);
            } catch (NumberFormatException ignored) {
                // The filter only admits in-range digits; anything else is ignored.
            }
        });
        // Shared by both step buttons. It clamps to the range, so pressing "-" at 0 computes -1,
        // clamps back to 0 and changes nothing. It then rewrites the field text only when the text
        // differs.
        Consumer<Integer> applyValue = value -> {
            int bounded = Math.max(minimum, Math.min(maximum, value));
            if (bounded != getter.getAsInt()) setter.accept(bounded);
            String text = Integer.toString(bounded);
            if (!text.equals(field.getValue())) field.setValue(text);
        };
        addRenderableWidget(DrmEditorUi.repeatButton(controlsX, y, plusWidth, 20,
                Component.literal("-"), b -> applyValue.accept(getter.getAsInt() - 1)));
        addRenderableWidget(field);
        addRenderableWidget(DrmEditorUi.repeatButton(controlsX + plusWidth + gap + fieldWidth + gap,
                y, plusWidth, 20, Component.literal("+"),
                b -> applyValue.accept(getter.getAsInt() + 1)));
        // The help region covers the whole row, label included, not just the controls.
        addHelp(x, y, width, 20, helpKey);
        return field;
    }

    private static boolean validPercentText(String value) {
        return validBoundedIntegerText(value, 0, 100);
    }

    /**
     * Filter for the numeric fields. An empty value passes so the user can clear the field while
     * editing. Anything except plain digits is rejected, including a minus sign. Digits too long
     * for an int fail to parse and are rejected. "150" fails for a maximum of 100, while "07"
     * passes as 7.
     */
    private static boolean validBoundedIntegerText(String value, int minimum, int maximum) {
        if (value == null || value.isEmpty()) return true;
        if (!value.matches("\\d+")) return false;
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= minimum && parsed <= maximum;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Settings used as the base for every item edit. A priority of 0 is replaced by 50, so the
     * first edit to any item setting also raises priority to 50. Typing 0 into priority still
     * works, because `withPriority(0)` is applied on top of that base.
     */
    private TrainerItemPolicySettings editableItemSettings() {
        TrainerItemPolicySettings current = draft.strategyPlan().itemSettings();
        return current.priority() > 0 ? current : current.withPriority(50);
    }

    /**
     * Stores the settings, then refreshes the item policy button label and the three fields in
     * place instead of rebuilding the widgets. This keeps the focused field alive while the user
     * types.
     */
    private void setItemSettings(TrainerItemPolicySettings settings, Button itemPolicyButton) {
        draft = draft.withStrategyPlan(draft.strategyPlan().withItemSettings(settings));
        itemPolicyButton.setMessage(itemPolicyValueText());
        TrainerItemPolicySettings current = draft.strategyPlan().itemSettings();
        syncNumericField(itemPriorityField, current.priority());
        syncNumericField(itemHealingThresholdField, current.healingThresholdPercent());
        syncNumericField(itemBoostTurnField, current.boostTurnLimit());
        status = Component.empty();
        analyze();
    }

    /**
     * Writes the value only when the text differs. The responder then sees a value equal to the
     * getter and does not call the setter again.
     */
    private static void syncNumericField(EditBox field, int value) {
        if (field == null) return;
        String text = Integer.toString(value);
        if (!text.equals(field.getValue())) field.setValue(text);
    }

    /**
     * Copies the tactic set into an insertion-ordered set and toggles one id: it is removed if
     * present, otherwise appended at the end.
     */
    private void toggleTactic(String tactic) {
        Set<String> values = new LinkedHashSet<>(draft.strategyPlan().tactics());
        if (!values.remove(tactic)) values.add(tactic);
        draft = draft.withStrategyPlan(draft.strategyPlan().withTactics(values));
        init();
    }

    /**
     * Toggles one slot in the consultant's locked set, then re-analyses and rebuilds, so lock
     * icons, mutable slot counts and availability all update.
     */
    private void toggleLock(int slot) {
        Set<Integer> values = new LinkedHashSet<>(draft.consultant().lockedSlots());
        if (!values.remove(slot)) values.add(slot);
        draft = draft.withConsultant(draft.consultant().withLockedSlots(values));
        analyze();
        init();
    }

    /**
     * Steps the chosen role through auto (-1), then 0 up to size - 1, then back to auto. With
     * three members: -1 → 0 → 1 → 2 → -1. An empty party always gives -1, and a stale index at or
     * beyond the party size falls back to -1. The other role's slot is passed through unchanged.
     */
    private void cycleSlot(boolean lead) {
        int size = party.size();
        int current = lead ? draft.strategyPlan().leadSlot() : draft.strategyPlan().aceSlot();
        int next = size <= 0 ? -1 : current < 0 ? 0 : current + 1 >= size ? -1 : current + 1;
        TrainerStrategyPlan plan = lead
                ? draft.strategyPlan().withLeadAndAce(next, draft.strategyPlan().aceSlot())
                : draft.strategyPlan().withLeadAndAce(draft.strategyPlan().leadSlot(), next);
        draft = draft.withStrategyPlan(plan);
        analyze();
        init();
    }

    /**
     * Applies the consultant's recommendation to the draft, then puts back the current mode,
     * locked slots and suppressed recommendation ids. Whatever consultant settings
     * `applyRecommendation` returns are therefore replaced by the user's own.
     */
    private void applySuggestedPlan() {
        draft = consultant.applyRecommendation(draft, analysis)
                .withConsultant(new TrainerBrainDocument.ConsultantSettings(draft.consultant().mode(),
                        draft.consultant().lockedSlots(),
                        draft.consultant().suppressedRecommendationIds()));
        status = tr("screen.cobble_npc.battle_strategy.status.plan_applied");
        analyze();
        init();
    }

    /**
     * In analyze mode the action always applies the suggested plan. The other modes re-check
     * availability before opening the party generator.
     */
    private void modeAction() {
        if ("analyze_current_party".equals(
                draft.consultant().mode())) {
            applySuggestedPlan();
            return;
        }
        if (!modeActionAvailable()) return;
        openStrategyPartyGenerator();
    }

    /**
     * Analyze mode is always available. The other modes require the primary strategy to be
     * selectable. Build mode then always qualifies, while improve mode also needs at least one
     * slot the generator may change.
     */
    private boolean modeActionAvailable() {
        String mode = draft.consultant().mode();
        if ("analyze_current_party".equals(mode)) return true;
        BattleConsultant.StrategyAvailability availability =
                strategyAvailability(draft.strategyPlan().primary());
        if (!availability.selectable()) return false;
        if ("build_from_strategy".equals(mode)) return true;
        return mutableStrategySlots() > 0;
    }

    /**
     * Build mode judges a strategy with no analysis and all six slots free, because the party will
     * be generated from scratch. The other modes use the current analysis and
     * `mutableStrategySlots()`.
     */
    private BattleConsultant.StrategyAvailability strategyAvailability(String strategy) {
        if ("build_from_strategy".equals(
                draft.consultant().mode())) {
            return consultant.availability(null, strategy, 6);
        }
        return consultant.availability(analysis, strategy, mutableStrategySlots());
    }

    /**
     * Counts the slots a strategy may change. Build mode gives 6 and analyze mode gives 0. Under
     * PRESERVE_AND_FILL only empty slots count: a party of 4 gives 2, and a full party gives 0.
     * Under REPLACE_UNLOCKED, locks outside the party are ignored: locks {0, 2, 7} with five
     * members protect 2 slots, leaving 4.
     */
    private int mutableStrategySlots() {
        if ("build_from_strategy".equals(
                draft.consultant().mode())) {
            return 6;
        }
        if (!"improve_existing_party".equals(
                draft.consultant().mode())) {
            return 0;
        }
        if (improvementPolicy == ImprovementPolicy.PRESERVE_AND_FILL) {
            return Math.max(0, 6 - party.size());
        }
        long protectedSlots = draft.consultant().lockedSlots().stream()
                .filter(slot -> slot >= 0 && slot < party.size())
                .count();
        return Math.max(0, 6 - (int) protectedSlots);
    }

    /**
     * Re-runs the analysis and reports the recommended strategy with its confidence as a rounded
     * percentage, so 0.834 shows as 83.
     */
    private void analyzeAgain() {
        analyze();
        status = tr("screen.cobble_npc.battle_strategy.status.analysis_complete",
                tr("screen.cobble_npc.battle_strategy.strategy." + analysis.recommendedStrategy()),
                (int) Math.round(analysis.confidence() * 100.0));
        init();
    }

    private void analyze() {
        analysis = consultant.analyze(party, draft);
    }

    /**
     * Hands over an immutable copy of the party, so the handler is unaffected by later changes to
     * this list. It closes without the unsaved-changes check.
     */
    private void applyAndClose() {
        if (onApply != null) onApply.save(List.copyOf(party), aiSkill, draft);
        closeImmediately();
    }

    /**
     * Opens the party generator with this screen as its parent. In build mode it starts from an
     * empty base and preserves nothing. In improve mode it passes the current party, preserving
     * either every filled slot (a party of 4 gives {0, 1, 2, 3}) or only the user's locked slots.
     */
    private void openStrategyPartyGenerator() {
        if (minecraft == null) return;
        boolean improve = "improve_existing_party".equals(
                draft.consultant().mode());
        List<CobbleTrainerData.PokemonSlot> baseParty = improve ? List.copyOf(party) : List.of();
        Set<Integer> preservedSlots;
        if (!improve) {
            preservedSlots = Set.of();
        } else if (improvementPolicy == ImprovementPolicy.PRESERVE_AND_FILL) {
            LinkedHashSet<Integer> all = new LinkedHashSet<>();
            for (int slot = 0; slot < party.size(); slot++) all.add(slot);
            preservedSlots = Set.copyOf(all);
        } else {
            preservedSlots = Set.copyOf(draft.consultant().lockedSlots());
        }
        String selectedStrategy = draft.strategyPlan().primary();
        // The callback ignores a null or empty result. Otherwise it keeps at most six members,
        // analyses the new party, and applies the strategy captured when the generator was opened.
        // The final `analyze()` refreshes `analysis` against the updated draft.
        minecraft.setScreen(new RandomTrainerPartyScreen(this, List.copyOf(party),
                selectedStrategy, baseParty, preservedSlots, generated -> {
                    if (generated == null || generated.isEmpty()) return;
                    party.clear();
                    party.addAll(generated.stream().limit(6).toList());
                    BattleConsultant.Analysis generatedAnalysis = consultant.analyze(party, draft);
                    draft = consultant.applyStrategy(draft, generatedAnalysis, selectedStrategy);
                    String statusKey = !"improve_existing_party".equals(
                            draft.consultant().mode())
                            ? "screen.cobble_npc.battle_strategy.status.party_generated"
                            : improvementPolicy == ImprovementPolicy.PRESERVE_AND_FILL
                            ? "screen.cobble_npc.battle_strategy.status.party_filled"
                            : "screen.cobble_npc.battle_strategy.status.party_improved";
                    status = tr(statusKey);
                    analyze();
                }));
    }

    /**
     * Hover regions are cleared and re-registered from the bindings every frame. The mouse is
     * converted into editor units, and the pose is scaled so that all editor drawing uses the same
     * unscaled coordinates.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        hoverText.clearRegions();
        for (Runnable binding : hoverBindings) binding.run();
        double scale = renderScale();
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        renderEditor(context, mx, my, delta);
        context.pose().popPose();
    }

    /**
     * Draws the backdrop, panel, title, summary and columns, then the widgets. While a modal is
     * open, widgets receive a far-off mouse so they show no hover. With the tutorial open the
     * widgets are drawn only after its overlay, inside the flyout layer.
     */
    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Layout layout = layout();
        boolean blocked = tutorialOpen || strategyPicker.isOpen() || flyout.isOpen()
                || confirmation.isOpen();
        renderMouseX = blocked ? -10_000 : mouseX;
        renderMouseY = blocked ? -10_000 : mouseY;
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), 0xE010141A);
        DrmEditorUi.mainPanel(context, layout.x(), layout.y(), layout.width(), layout.height(), 0xFF151A21);
        DrmEditorUi.drawText(context, font, title, layout.x() + 16, layout.y() + 54,
                DrmUiTextColors.primary());
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.battle_strategy.round_summary",
                        tr("screen.cobble_npc.battle_strategy.ai_tier." + draft.tuning().difficultyTier()),
                        party.size()),
                layout.x() + layout.width() - 262, layout.y() + 54, DrmUiTextColors.secondary());
        DrmEditorUi.topbarDivider(context, editorWidth());

        drawColumns(context, layout);
        boolean modal = tutorialOpen || strategyPicker.isOpen() || flyout.isOpen() || confirmation.isOpen();
        if (!tutorialOpen) super.render(context, modal ? -10_000 : mouseX,
                modal ? -10_000 : mouseY, delta);
        if (modal) {
            // The option flyout uses the dropdown layer when it is the only modal and is in
            // dropdown form. Every other modal uses the full flyout layer.
            if (flyout.isDropdown() && !tutorialOpen && !strategyPicker.isOpen()
                    && !confirmation.isOpen()) {
                DrmEditorUi.beginDropdown(context);
            } else {
                DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
            }
            // The priority here (tutorial, confirmation, picker, flyout) matches the order the
            // input handlers check. The finally block always closes the layer, even if drawing
            // throws.
            try {
                if (tutorialOpen) {
                    BattleStrategyTutorialOverlay.render(context, font, editorWidth(), editorHeight(),
                            tutorialPage, renderScale(), mouseX, mouseY);
                    super.render(context, mouseX, mouseY, delta);
                } else if (confirmation.isOpen())
                    confirmation.render(context, font, editorWidth(), editorHeight(), mouseX, mouseY);
                else if (strategyPicker.isOpen())
                    strategyPicker.render(context, font, mouseX, mouseY, delta);
                else flyout.render(context, font, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
        // Tooltips are suppressed while a modal is open or hover help is turned off.
        DrmEditorUi.renderHover(hoverText, context, font, mouseX, mouseY, editorWidth(),
                editorHeight(), modal || !hoverTooltipsEnabled);
    }

    /**
     * Draws the three column headings 18 pixels above the category row. The dividers sit 8 pixels
     * left of the middle and right columns and stop 42 pixels above the panel bottom. The status
     * text is drawn in the footer only when it is not blank.
     */
    private void drawColumns(GuiGraphics context, Layout layout) {
        int top = layout.categoryY() - 18;
        drawSection(context, layout.leftX(), top, layout.leftWidth(),
                tr("screen.cobble_npc.battle_strategy.section.plan"));
        drawSection(context, layout.middleX(), top, layout.middleWidth(),
                tr("screen.cobble_npc.battle_strategy.section.party"));
        drawSection(context, layout.rightX(), top, layout.rightWidth(),
                tr("screen.cobble_npc.battle_strategy.section.analysis"));
        DrmEditorUi.verticalDivider(context, layout.middleX() - 8, top,
                layout.y() + layout.height() - 42 - top);
        DrmEditorUi.verticalDivider(context, layout.rightX() - 8, top,
                layout.y() + layout.height() - 42 - top);
        drawPlanCategoryContext(context, layout);
        drawMembers(context, layout);
        drawAnalysis(context, layout);
        if (!status.getString().isBlank())
            labelRegions.draw(context, font, status, layout.x() + 342, layout.y() + layout.height() - 26,
                    layout.width() - 588, 16, 0xFFA7DDFF);
    }

    /**
     * Draws labels and notes for the widgets built by `addPlanControls`. For the AI tab on a
     * non-DRM engine, it draws the decision-quality label at row 2 (labelY minus 6 puts it exactly
     * at contentY + 44) and the external-engine note. For the policies tab on DRM, it draws the
     * item details heading, three row labels and the scope text. For the policies tab on other
     * engines, it draws only the note.
     */
    private void drawPlanCategoryContext(GuiGraphics context, Layout layout) {
        boolean drmEngine = TrainerAiEngine.DRM.id().equals(draft.aiEngine());
        if (planCategory == PlanCategory.AI) {
            if (drmEngine) drawAiTuningContext(context, layout);
            else {
                int labelY = layout.contentY() + ROW_HEIGHT * 2 + 6;
                DrmEditorUi.drawRowLabel(context, font,
                        tr("screen.cobble_npc.battle_strategy.ai_tuning.decision_quality"),
                        layout.leftX(), labelY - 6, layout.leftWidth() - 110, 20,
                        DrmUiTextColors.primary());
                drawWrappedText(context, tr("screen.cobble_npc.battle_strategy.category.external_engine"),
                        layout.leftX(), layout.contentY() + ROW_HEIGHT * 3 + 10,
                        layout.leftWidth(), DrmUiTextColors.secondary(), 4);
            }
            return;
        }
        if (drmEngine) {
            if (planCategory == PlanCategory.POLICIES) {
                int detailsSectionY = layout.contentY() + ITEM_SETTINGS_SECTION_Y_OFFSET;
                drawSection(context, layout.leftX(), detailsSectionY, layout.leftWidth(),
                        tr("screen.cobble_npc.battle_strategy.item_details.title"));
                String[] itemSettingIds = {
                        "priority", "healing_threshold", "boost_turn_limit"
                };
                for (int index = 0; index < itemSettingIds.length; index++) {
                    DrmEditorUi.drawRowLabel(context, font,
                            tr("screen.cobble_npc.battle_strategy.item_setting."
                                    + itemSettingIds[index]),
                            layout.leftX(), layout.contentY()
                                    + ITEM_SETTINGS_CONTROL_Y_OFFSET + index * ROW_HEIGHT,
                            layout.leftWidth() - 110, 20, DrmUiTextColors.primary());
                }
                int scopeSectionY = layout.contentY() + POLICY_SCOPE_SECTION_Y_OFFSET;
                drawSection(context, layout.leftX(), scopeSectionY, layout.leftWidth(),
                        tr("screen.cobble_npc.battle_strategy.policy_scope.title"));
                drawWrappedText(context,
                        tr("screen.cobble_npc.battle_strategy.policy_scope"),
                        layout.leftX(),
                        scopeSectionY + 19,
                        layout.leftWidth(),
                        DrmUiTextColors.secondary(),
                        7);
            }
            return;
        }
        if (planCategory == PlanCategory.POLICIES) {
            int y = layout.contentY();
            drawWrappedText(context, tr("screen.cobble_npc.battle_strategy.category.external_engine"),
                    layout.leftX(), y, layout.leftWidth(), DrmUiTextColors.secondary(), 4);
            return;
        }
    }

    /**
     * Draws the preset and custom headings 15 pixels above their rows, then a row label for each
     * tuning id. It ends with a three-paragraph summary that starts at contentY + 104 + 22 * 6 + 8
     * = contentY + 244 and fills the remaining height down to 44 pixels above the panel bottom,
     * never less than 1.
     */
    private void drawAiTuningContext(GuiGraphics context, Layout layout) {
        int x = layout.leftX();
        int width = layout.leftWidth();
        int contentY = layout.contentY();
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.battle_strategy.ai_preset"),
                x, contentY + AI_PRESET_Y_OFFSET - 15, 0xFF8DBBFF);
        DrmEditorUi.drawText(context, font,
                tr("screen.cobble_npc.battle_strategy.ai_custom"),
                x, contentY + AI_TUNING_Y_OFFSET - 15, 0xFF8DBBFF);
        String[] ids = {"decision_quality", "knowledge", "aggression",
                "defense", "trickery", "switching"};
        for (int index = 0; index < ids.length; index++) {
            DrmEditorUi.drawRowLabel(context, font,
                    tr("screen.cobble_npc.battle_strategy.ai_tuning." + ids[index]),
                    x, contentY + AI_TUNING_Y_OFFSET + index * ROW_HEIGHT,
                    width - 110, 20, DrmUiTextColors.primary());
        }
        TrainerAiTuning tuning = draft.tuning();
        int summaryY = contentY + AI_TUNING_Y_OFFSET + ROW_HEIGHT * ids.length + 8;
        aiSummaryDocument.content(font, x, summaryY, width,
                Math.max(1, layout.y() + layout.height() - 44 - summaryY), List.of(
                        new DrmLabelDocument.Paragraph(
                                tr("screen.cobble_npc.battle_strategy.ai_summary.difficulty",
                                        tr("screen.cobble_npc.battle_strategy.ai_tier."
                                                + tuning.difficultyTier()),
                                        tuning.decisionQuality()),
                                0xFFA7FF70),
                        new DrmLabelDocument.Paragraph(
                                tr("screen.cobble_npc.battle_strategy.ai_summary.knowledge",
                                        tr("screen.cobble_npc.battle_strategy.knowledge."
                                                + tuning.knowledgeTier()),
                                        tuning.knowledge()),
                                DrmUiTextColors.primary()),
                        new DrmLabelDocument.Paragraph(
                                tr("screen.cobble_npc.battle_strategy.ai_summary.style",
                                        tr("screen.cobble_npc.battle_strategy.temperament."
                                                + tuning.styleTier())),
                                DrmUiTextColors.secondary())));
        aiSummaryDocument.draw(context, font);
    }

    /**
     * The member list is reconfigured every frame, so it follows the current analysis and layout.
     * When the analysis has no members, an empty-state label is drawn instead.
     */
    private void drawMembers(GuiGraphics context, Layout layout) {
        configureMembers(layout);
        memberLabels.draw(context, font, -1, renderMouseX, renderMouseY);
        if (analysis.members().isEmpty())
            labelRegions.draw(context, font, tr("screen.cobble_npc.battle_strategy.analysis.empty"),
                    layout.middleX(), partyMembersY(layout), layout.middleWidth(), 36,
                    DrmUiTextColors.secondary());
    }

    /**
     * Builds one entry per analysed member. The title is the one-based slot and the species name;
     * the detail is the roles plus offense, bulk and speed truncated to ints. In improve mode a
     * 26-pixel trailing column centres each padlock in its row. The lock's hover region is clipped
     * to the visible list area, so scrolled-out locks give no tooltip.
     */
    private void configureMembers(Layout layout) {
        memberLabels.entries(analysis.members().stream()
                .map(member -> new DrmLabelList.Entry(
                        tr("screen.cobble_npc.battle_strategy.member", member.slot() + 1,
                                speciesText(member.species())),
                        roleText(member.roles()).copy().append("\n").append(
                                tr("screen.cobble_npc.battle_strategy.member_stats",
                                        (int) member.offense(), (int) member.bulk(), (int) member.speed())),
                        ItemStack.EMPTY, true))
                .toList());
        boolean improve = "improve_existing_party"
                .equals(draft.consultant().mode());
        memberLabels.trailing(improve ? 26 : 0, improve
                ? (g, index, x, y, width, height, mx, my) -> {
                    // The callback may run for more rows than there are locks, for example just
                    // after the analysis changes, so extra rows are skipped.
                    if (index >= memberLocks.size()) return;
                    Button lock = memberLocks.get(index);
                    lock.setX(x + (width - 20) / 2);
                    lock.setY(y + (height - 20) / 2);
                    lock.render(g, mx, my, 0.0F);
                    int top = Math.max(lock.getY(), partyMembersY(layout));
                    int bottom = Math.min(lock.getY() + 20, layout.y() + layout.height() - 44);
                    if (bottom > top) {
                        boolean preserveAll = improvementPolicy
                                == ImprovementPolicy.PRESERVE_AND_FILL;
                        boolean locked = preserveAll || draft.consultant()
                                .lockedSlots()
                                .contains(analysis.members().get(index).slot());
                        DrmEditorUi.addHoverRegion(hoverText, lock.getX(), top,
                                20, bottom - top, lock::getMessage,
                                () -> tr(preserveAll
                                        ? "screen.cobble_npc.battle_strategy.help.lock.preserve_all"
                                        : locked
                                        ? "screen.cobble_npc.battle_strategy.help.lock.locked"
                                        : "screen.cobble_npc.battle_strategy.help.lock.unlocked"));
                    }
                } : null,
                index -> index >= 0 && index < memberLocks.size()
                        ? memberLocks.get(index).getMessage()
                        : Component.empty());
        memberLabels.bounds(font, layout.middleX(), partyMembersY(layout), layout.middleWidth(),
                Math.max(1, layout.y() + layout.height() - 44 - partyMembersY(layout)));
    }

    /**
     * Improve mode reserves space for the 20-pixel policy buttons at the top of the column, so
     * members start 32 pixels below `contentY` instead of 4.
     */
    private int partyMembersY(Layout layout) {
        return layout.contentY() + ("improve_existing_party"
                .equals(draft.consultant().mode()) ? 32 : 4);
    }

    /**
     * Allows 11 pixels per line, with a minimum of 10: four lines give 44 pixels and seven give
     * 77.
     */
    private void drawWrappedText(GuiGraphics context, Component value, int x, int y,
                                 int width, int color, int maxLines) {
        labelRegions.draw(context, font, value, x, y, width, Math.max(10, maxLines * 11), color);
    }

    /**
     * Rebuilds the right-hand document each frame. With the AI tab selected and the DRM engine,
     * the AI assessment replaces the strategy view. Otherwise it lists the strategy candidates
     * (highlighting the recommended one), the recommended and target summaries, availability, the
     * target's evidence, then findings and recommendations. An empty section shows a "none" or "no
     * evidence" line.
     */
    private void drawAnalysis(GuiGraphics context, Layout layout) {
        ArrayList<DrmLabelDocument.Paragraph> paragraphs = new ArrayList<>();
        BiConsumer<Component, Integer> line =
                (text, color) -> paragraphs.add(
                        new DrmLabelDocument.Paragraph(text, color));
        if (planCategory == PlanCategory.AI && TrainerAiEngine.DRM.id().equals(draft.aiEngine())) {
            appendAiAssessment(paragraphs);
        } else {
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.strategy_candidates"),
                0xFF8DBBFF);
        for (BattleConsultant.StrategyFit candidate : analysis.strategies())
            line.accept(tr("screen.cobble_npc.battle_strategy.strategy_score",
                    tr("screen.cobble_npc.battle_strategy.strategy." + candidate.strategyId()),
                    (int) candidate.score()), candidate.strategyId().equals(
                    analysis.recommendedStrategy()) ? 0xFFA7FF70 : DrmUiTextColors.primary());
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.recommended_summary",
                tr("screen.cobble_npc.battle_strategy.strategy." + analysis.recommendedStrategy())),
                0xFFA7FF70);
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.target_summary",
                tr("screen.cobble_npc.battle_strategy.strategy." + analysis.targetStrategy())),
                0xFF9EC5EF);
        appendAvailability(paragraphs);
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.evidence"), 0xFF8DBBFF);
        // Evidence comes only from the fit whose id matches the target strategy. If no fit
        // matches, the no-evidence line is shown.
        BattleConsultant.StrategyFit target = analysis.strategies().stream()
                .filter(value -> value.strategyId().equals(analysis.targetStrategy()))
                .findFirst().orElse(null);
        if (target != null && !target.evidence().isEmpty()) {
            for (String evidence : target.evidence())
                line.accept(featureText(evidence), DrmUiTextColors.primary());
        } else line.accept(tr("screen.cobble_npc.battle_strategy.analysis.no_evidence"),
                DrmUiTextColors.secondary());
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.findings"), 0xFF8DBBFF);
        if (analysis.findings().isEmpty())
            line.accept(tr("screen.cobble_npc.battle_strategy.analysis.none"), DrmUiTextColors.secondary());
        else for (BattleConsultant.Finding finding : analysis.findings())
            line.accept(findingText(finding), finding.kind().equals("strategy_conflict")
                    ? 0xFFFF8E8E : 0xFFFFC477);
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.recommendations"), 0xFF8DBBFF);
        if (analysis.recommendations().isEmpty())
            line.accept(tr("screen.cobble_npc.battle_strategy.analysis.none"), DrmUiTextColors.secondary());
        else for (BattleConsultant.Recommendation recommendation :
                analysis.recommendations())
            line.accept(recommendationText(recommendation), 0xFFA7DDFF);
        }
        analysisDocument.content(font, layout.rightX(), layout.contentY(),
                layout.rightWidth(), Math.max(1, layout.y() + layout.height() - 44
                        - layout.contentY()), paragraphs);
        analysisDocument.draw(context, font);
    }

    /**
     * Reports whether the target strategy fits under the current mode. The text and colour follow
     * the availability state, and the NEEDS_CHANGES message receives the required change count as
     * its argument.
     */
    private void appendAvailability(List<DrmLabelDocument.Paragraph> content) {
        BattleConsultant.StrategyAvailability availability =
                strategyAvailability(analysis.targetStrategy());
        Component text = switch (availability.state()) {
            case COMPATIBLE ->
                    tr("screen.cobble_npc.battle_strategy.analysis.availability.compatible");
            case NEEDS_CHANGES -> tr(
                    "screen.cobble_npc.battle_strategy.analysis.availability.needs_changes",
                    availability.requiredChanges());
            case UNAVAILABLE ->
                    tr("screen.cobble_npc.battle_strategy.analysis.availability.unavailable");
        };
        content.add(new DrmLabelDocument.Paragraph(text,
                availability.state() == BattleConsultant.Availability.COMPATIBLE
                        ? 0xFFA7FF70
                        : availability.state() == BattleConsultant.Availability.NEEDS_CHANGES
                        ? 0xFFFFC477 : 0xFFFF8E8E));
    }

    /**
     * Builds the DRM assessment view. It shows tier texts from the assessment paired with raw
     * values from the draft tuning, then strengths, concerns, strategy alignment and actions. The
     * consistency colour has three bands: 75 and up, 50 to 74, and below 50, so a score of 60
     * takes the middle colour.
     */
    private void appendAiAssessment(List<DrmLabelDocument.Paragraph> content) {
        BiConsumer<Component, Integer> line =
                (text, color) -> content.add(
                        new DrmLabelDocument.Paragraph(text, color));
        TrainerAiTuning tuning = draft.tuning();
        TrainerAiAssessment assessment = analysis.aiAssessment();
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.profile"),
                0xFF8DBBFF);
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.execution",
                tr("screen.cobble_npc.battle_strategy.ai_tier." + assessment.difficultyTier()),
                tuning.decisionQuality()), 0xFFA7FF70);
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.knowledge",
                tr("screen.cobble_npc.battle_strategy.knowledge." + assessment.knowledgeTier()),
                tuning.knowledge()), DrmUiTextColors.primary());
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.temperament",
                tr("screen.cobble_npc.battle_strategy.temperament." + assessment.styleTier()),
                tuning.aggression(), tuning.defense(), tuning.trickery()),
                DrmUiTextColors.primary());
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.rotation",
                tr("screen.cobble_npc.battle_strategy.assessment.switching."
                        + assessment.switchingTier()), tuning.switching()),
                DrmUiTextColors.primary());
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.consistency",
                tr("screen.cobble_npc.battle_strategy.assessment.consistency."
                        + assessment.consistencyTier()), assessment.consistencyScore()),
                assessment.consistencyScore() >= 75 ? 0xFFA7FF70
                        : assessment.consistencyScore() >= 50 ? 0xFFFFC477 : 0xFFFF8E8E);
        appendSignals(content, assessment.strengths(), "strength", "strengths", 0xFFA7DDFF);
        appendSignals(content, assessment.concerns(), "concern", "watchouts", 0xFFFFC477);
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.strategy_alignment"),
                0xFF8DBBFF);
        line.accept(tr("screen.cobble_npc.battle_strategy.analysis.target_summary",
                tr("screen.cobble_npc.battle_strategy.strategy." + analysis.targetStrategy())),
                0xFF9EC5EF);
        appendAvailability(content);
        line.accept(tr("screen.cobble_npc.battle_strategy.assessment.actions"), 0xFF8DBBFF);
        if (analysis.recommendations().isEmpty())
            line.accept(tr("screen.cobble_npc.battle_strategy.analysis.none"),
                    DrmUiTextColors.secondary());
        else for (BattleConsultant.Recommendation value : analysis.recommendations())
            line.accept(recommendationText(value), 0xFFA7DDFF);
    }

    /**
     * Adds a heading, then one line per signal whose key is built from the group and the signal
     * id. An empty list gives the group's ".none" line.
     */
    private void appendSignals(List<DrmLabelDocument.Paragraph> content,
                       List<TrainerAiAssessment.Signal> signals, String group,
                       String title, int color) {
        content.add(new DrmLabelDocument.Paragraph(
                tr("screen.cobble_npc.battle_strategy.assessment." + title), 0xFF8DBBFF));
        if (signals.isEmpty()) {
            content.add(new DrmLabelDocument.Paragraph(
                    tr("screen.cobble_npc.battle_strategy.assessment." + group + ".none"),
                    DrmUiTextColors.secondary()));
        } else for (TrainerAiAssessment.Signal signal : signals) {
            content.add(new DrmLabelDocument.Paragraph(
                    tr("screen.cobble_npc.battle_strategy.assessment." + group + "."
                            + signal.id()), color));
        }
    }

    private void drawConsultantHeading(GuiGraphics context, int x, int y, int width, Component label) {
        DrmEditorUi.drawText(context, font, label, x, y, 0xFF8DBBFF);
        DrmEditorUi.horizontalDivider(context, x, y + 11, width);
    }

    /**
     * Finding and recommendation kinds select the message key, and their subject is localised as
     * the message argument.
     */
    private Component findingText(BattleConsultant.Finding value) {
        return tr("screen.cobble_npc.battle_strategy.finding." + value.kind(),
                localizedSubject(value.subject()));
    }

    private Component recommendationText(BattleConsultant.Recommendation value) {
        return tr("screen.cobble_npc.battle_strategy.recommendation." + value.kind(),
                localizedSubject(value.subject()));
    }

    /**
     * The check order matters. It tries catalog strategy ids first, then "role." prefixes and the
     * two bare role ids, then "type." prefixes and bare type ids. Next come dotted lowercase ids
     * or "move." ids, which go to `featureText`, then three named subjects; anything else is shown
     * as written. "type.fire" and "fire" both use the fire type key. `featureText` sends "role."
     * and "type." values back here, and they are caught before the dotted check, so there is no
     * loop.
     */
    private Component localizedSubject(String value) {
        if (BattleStrategyCatalog.supported(value))
            return tr("screen.cobble_npc.battle_strategy.strategy." + value);
        if (value.startsWith("role.")) return tr("screen.cobble_npc.battle_strategy.role."
                + value.substring("role.".length()));
        if (value.equals("speed_control") || value.equals("support"))
            return tr("screen.cobble_npc.battle_strategy.role." + value);
        if (value.startsWith("type.")) return tr("screen.cobble_npc.random_party.type."
                + value.substring("type.".length()));
        if (TYPE_IDS.contains(value)) return tr("screen.cobble_npc.random_party.type." + value);
        if (value.matches("[a-z_]+\\.[a-z_]+") || value.startsWith("move."))
            return featureText(value);
        if (value.equals("rain_and_sun") || value.equals("fast_trick_room")
                || value.equals("lead_is_ace"))
            return tr("screen.cobble_npc.battle_strategy.subject." + value);
        return Component.literal(value);
    }

    /**
     * Routes role and type features through `localizedSubject`; any other feature uses the feature
     * key.
     */
    private Component featureText(String feature) {
        if (feature.startsWith("role.")) return localizedSubject(feature);
        if (feature.startsWith("type.")) return localizedSubject(feature);
        return tr("screen.cobble_npc.battle_strategy.feature." + feature);
    }

    /**
     * Joins the translated role names with " / ". An empty list gives an empty component. Each
     * step copies before appending, so the append always works on a mutable component.
     */
    private Component roleText(List<String> roles) {
        List<Component> values = new ArrayList<>();
        for (String role : roles) values.add(tr("screen.cobble_npc.battle_strategy.role." + role));
        Component result = Component.empty();
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) result = result.copy().append(Component.literal(" / "));
            result = result.copy().append(values.get(index));
        }
        return result;
    }

    /**
     * The divider sits 13 pixels below the label; the item details offsets depend on this spacing.
     */
    private void drawSection(GuiGraphics context, int x, int y, int width, Component label) {
        DrmEditorUi.drawText(context, font, label, x, y, 0xFF8DBBFF);
        DrmEditorUi.horizontalDivider(context, x, y + 13, width);
    }

    private Component valueText(String group, String value) {
        return optionText(group, value);
    }

    /**
     * Item policy labels receive the named preset's priority, healing threshold and boost turn
     * limit as arguments. Every other group uses a plain key.
     */
    private Component optionText(String group, String value) {
        String key = "screen.cobble_npc.battle_strategy." + group + "." + value;
        if (!"item_policy".equals(group)) return tr(key);
        TrainerItemPolicySettings settings = TrainerItemPolicySettings.preset(value);
        return tr(key,
                settings.priority(),
                settings.healingThresholdPercent(),
                settings.boostTurnLimit());
    }

    /**
     * Uses the plan's display id together with the plan's current numbers, which may differ from
     * any preset's.
     */
    private Component itemPolicyValueText() {
        TrainerStrategyPlan plan = draft.strategyPlan();
        TrainerItemPolicySettings settings = plan.itemSettings();
        return tr("screen.cobble_npc.battle_strategy.item_policy." + plan.itemPolicyDisplayId(),
                settings.priority(),
                settings.healingThresholdPercent(),
                settings.boostTurnLimit());
    }

    private Component itemPolicyHelpText(TrainerStrategyPlan plan) {
        TrainerItemPolicySettings settings = plan.itemSettings();
        return tr("screen.cobble_npc.battle_strategy.help.item_policy." + plan.itemPolicyDisplayId(),
                settings.priority(),
                settings.healingThresholdPercent(),
                settings.boostTurnLimit());
    }

    /**
     * An unset slot (-1) shows "auto" with the resolved one-based slot when the consultant found
     * one, or plain "auto" when it did not. An explicit slot is shown one-based: slot -1 resolving
     * to 2 shows 3, and slot 1 shows 2.
     */
    private Component slotValueText(int slot, int automaticSlot) {
        Component value = slot < 0 && automaticSlot >= 0
                ? tr("screen.cobble_npc.battle_strategy.slot.auto_resolved", automaticSlot + 1)
                : slot < 0 ? tr("screen.cobble_npc.battle_strategy.slot.auto")
                : tr("screen.cobble_npc.battle_strategy.slot.number", slot + 1);
        return value;
    }

    private Button addSettingButton(int x, int y, int width, Component label, Component value,
                                    Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, label, value, action));
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Button addSwitch(int x, int y, int width, Component label, BooleanSupplier value,
                             Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.switchButton(x, y, width, label, value, action));
    }

    private void addHelp(Button widget, String translationKey) {
        addHelp(widget, () -> tr(translationKey));
    }

    private void addHelp(Button widget, Component text) {
        addHelp(widget, () -> text);
    }

    /**
     * Registration is deferred into `hoverBindings`, so the region is re-read from the widget's
     * current position and message every frame.
     */
    private void addHelp(Button widget, Supplier<Component> text) {
        hoverBindings.add(() -> DrmEditorUi.addHoverRegion(
                hoverText, widget, widget::getMessage, text));
    }

    /**
     * Fixed-area regions have no title; they show only the help text.
     */
    private void addHelp(int x, int y, int width, int height, String translationKey) {
        hoverBindings.add(() -> DrmEditorUi.addHoverRegion(
                hoverText, x, y, width, height, Component::empty, () -> tr(translationKey)));
    }

    /**
     * Divides by the render scale so hit tests use editor units. In the tutorial, overlay clicks
     * come first, then a left-click on a page index jumps to that page. Otherwise the
     * confirmation, picker and flyout each consume the click when open. After them come the
     * scrollable text regions and lists, then the padlock in the member row's action column, and
     * finally the normal widgets.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double mx = mouseX / scale;
        double my = mouseY / scale;
        if (tutorialOpen) {
            if (BattleStrategyTutorialOverlay.click(mx, my, button)) return true;
            int page = BattleStrategyTutorialOverlay.pageAt(mx, my,
                    BattleStrategyTutorialOverlay.geometry(editorWidth(), editorHeight()));
            if (button == 0 && page >= 0) { tutorialPage = page; init(); return true; }
            return super.mouseClicked(mx, my, button);
        }
        if (confirmation.isOpen())
            return confirmation.mouseClicked(mx, my, button, editorWidth(), editorHeight());
        if (strategyPicker.isOpen()) return strategyPicker.mouseClicked(mx, my, button);
        if (flyout.isOpen()) return flyout.mouseClicked(mx, my, button);
        if (labelRegions.click(mx, my, button)) return true;
        if (analysisDocument.click(mx, my, button)) return true;
        // The AI summary only receives clicks while it is actually drawn: the AI tab with the DRM
        // engine.
        if (planCategory == PlanCategory.AI && TrainerAiEngine.DRM.id().equals(draft.aiEngine())
                && aiSummaryDocument.click(mx, my, button)) return true;
        if (memberLabels.click(mx, my, button)) return true;
        int action = memberLabels.actionAt(mx, my);
        if (button == 0 && action >= 0 && action < memberLocks.size()
                && memberLocks.get(action).mouseClicked(mx, my, button)) return true;
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Modals consume the wheel whatever it returns, so nothing behind them scrolls. Otherwise the
     * text regions, analysis document, AI summary (only when shown) and member list get the first
     * chance to scroll.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount,
                                 double verticalAmount) {
        if (confirmation.isOpen()) {
            confirmation.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
            return true;
        }
        if (tutorialOpen) {
            BattleStrategyTutorialOverlay.wheel(mouseX / renderScale(), mouseY / renderScale(), verticalAmount);
            return true;
        }
        double scale = renderScale();
        if (strategyPicker.isOpen()) {
            strategyPicker.mouseScrolled(mouseX / scale, mouseY / scale, verticalAmount);
            return true;
        }
        if (flyout.isOpen()) {
            flyout.mouseScrolled(mouseX / scale, mouseY / scale, verticalAmount);
            return true;
        }
        if (confirmation.isOpen()) return true;
        double mx = mouseX / scale;
        double my = mouseY / scale;
        if (labelRegions.wheel(mx, my, verticalAmount)) return true;
        if (analysisDocument.wheel(mx, my, verticalAmount)) return true;
        if (planCategory == PlanCategory.AI && TrainerAiEngine.DRM.id().equals(draft.aiEngine())
                && aiSummaryDocument.wheel(mx, my, verticalAmount)) return true;
        if (memberLabels.wheel(mx, my, verticalAmount)) return true;
        return super.mouseScrolled(mx, my, horizontalAmount, verticalAmount);
    }

    /**
     * In the tutorial, Escape (GLFW key code 256) finishes it, just like the close button.
     * Otherwise an open modal takes the key before the default Screen handling runs.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (tutorialOpen) {
            if (keyCode == 256) { finishTutorial(); return true; }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (confirmation.isOpen()) return confirmation.keyPressed(keyCode, scanCode, modifiers);
        if (strategyPicker.isOpen()) return strategyPicker.keyPressed(keyCode, scanCode, modifiers);
        if (flyout.isOpen()) return flyout.keyPressed(keyCode);
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Typed characters are swallowed while the option flyout or the confirmation is open, so
        // they never reach a field behind it.
        if (flyout.isOpen()) return true;
        if (confirmation.isOpen()) return true;
        if (strategyPicker.isOpen()) return strategyPicker.charTyped(chr, modifiers);
        return super.charTyped(chr, modifiers);
    }

    /**
     * The strategy picker needs a per-tick update, so it is forwarded here after the default tick.
     */
    @Override
    public void tick() {
        super.tick();
        strategyPicker.tick();
    }

    /**
     * Closes at once when the skill, the draft and the party all equal their starting values.
     * Otherwise it opens the unsaved-changes confirmation, where discard runs `closeImmediately`
     * and cancel leaves the editor open.
     */
    @Override
    public void onClose() {
        if (aiSkill == originalAiSkill && Objects.equals(draft, original)
                && party.equals(originalParty)) {
            closeImmediately();
            return;
        }
        confirmation.open(
                tr("screen.cobble_npc.confirm.unsaved.title"),
                tr("screen.cobble_npc.confirm.unsaved.message"),
                tr("screen.cobble_npc.common.discard"), tr("screen.cobble_npc.common.cancel"),
                this::closeImmediately);
    }

    /**
     * Returns to the parent without any change check; used by apply, discard and unchanged closes.
     */
    private void closeImmediately() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Left empty because `renderEditor` draws its own full backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}

    public void renderTransparentBackground(GuiGraphics context) {}

    public void clearFocus() {}

    /**
     * Returning false keeps the game running while this editor is open.
     */
    public boolean isPauseScreen() { return false; }

    /**
     * Derives the panel and three columns from the editor size. With an editor width of 1000:
     * width 988, inner 956, left round(248.56) = 249 clamped to 250, middle round(286.8) = 287,
     * right 956 - 250 - 287 - 32 = 387. The columns start at x 22, 288 and 591, the category row
     * at y 130 and the content at y 156.
     */
    private Layout layout() {
        int width = Math.max(1, editorWidth() - 12);
        int height = Math.max(1, editorHeight() - 12);
        int x = 6;
        int y = 6;
        int innerWidth = width - 32;
        int gap = 16;
        int left = clamp((int) Math.round(innerWidth * 0.26), 250, 300);
        int middle = clamp((int) Math.round(innerWidth * 0.30), 280, 340);
        int right = innerWidth - left - middle - gap * 2;
        return new Layout(x, y, width, height, x + 16, left, x + 16 + left + gap,
                middle, x + 16 + left + gap + middle + gap, right, y + 124, y + 150);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double renderScale() { return AddonEditorViewport.renderScale(width, height); }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    /**
     * Shows a species' translated name when the value parses as an identifier and resolves, first
     * by full identifier and then by its path as a name. Otherwise it shows the raw text, or an
     * empty string for null.
     */
    private static Component speciesText(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null && id != null) species = PokemonSpecies.getByName(id.getPath());
        return species == null ? Component.literal(value == null ? "" : value) : species.getTranslatedName();
    }

    private static Component tr(String key, Object... args) { return Component.translatable(key, args); }

    /**
     * Same modal order as the click and scroll handlers. The option flyout only takes the y
     * coordinate, and every coordinate is divided by the render scale.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (confirmation.isOpen()) {
            confirmation.drag(x / renderScale(), y / renderScale(), button);
            return true;
        }
        if (tutorialOpen) {
            BattleStrategyTutorialOverlay.drag(x / renderScale(), y / renderScale(), button);
            return true;
        }
        if (strategyPicker.isOpen()) {
            strategyPicker.mouseDragged(x / renderScale(), y / renderScale(), button);
            return true;
        }
        if (flyout.isOpen()) {
            flyout.mouseDragged(y / renderScale());
            return true;
        }
        if (confirmation.isOpen()) return true;
        if (labelRegions.drag(x / renderScale(), y / renderScale(), button)) return true;
        if (analysisDocument.drag(x / renderScale(), y / renderScale(), button)) return true;
        if (planCategory == PlanCategory.AI && TrainerAiEngine.DRM.id().equals(draft.aiEngine())
                && aiSummaryDocument.drag(x / renderScale(), y / renderScale(), button)) return true;
        if (memberLabels.drag(x / renderScale(), y / renderScale(), button)) return true;
        return super.mouseDragged(x / renderScale(), y / renderScale(), button,
                dx / renderScale(), dy / renderScale());
    }

    /**
     * Releases do not depend on position, so each part gets only the button. The AI summary
     * document is released even when it is not shown, which ends any drag it started.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (confirmation.isOpen()) {
            confirmation.release(button);
            return true;
        }
        if (tutorialOpen) {
            BattleStrategyTutorialOverlay.release(button);
            return true;
        }
        if (strategyPicker.isOpen()) {
            strategyPicker.mouseReleased(button);
            return true;
        }
        if (flyout.isOpen()) {
            flyout.mouseReleased();
            return true;
        }
        if (confirmation.isOpen()) return true;
        if (labelRegions.release(button)) return true;
        if (analysisDocument.release(button)) return true;
        if (aiSummaryDocument.release(button)) return true;
        if (memberLabels.release(button)) return true;
        return super.mouseReleased(x / renderScale(), y / renderScale(), button);
    }

    /**
     * The id forms the tab's translation and help keys. Declaration order is the tab order from
     * left to right.
     */
    private enum PlanCategory {
        AI("ai"), STRATEGY("strategy"), POLICIES("policies"), ROLES("roles");

        private final String id;

        PlanCategory(String id) { this.id = id; }
    }

    /**
     * The id forms the button's translation and help keys. PRESERVE_AND_FILL keeps every filled
     * slot; REPLACE_UNLOCKED keeps only the locked ones.
     */
    private enum ImprovementPolicy {
        PRESERVE_AND_FILL("preserve_and_fill"),
        REPLACE_UNLOCKED("replace_unlocked");

        private final String id;

        ImprovementPolicy(String id) { this.id = id; }
    }

    /**
     * Receives an immutable party copy, the edited skill and the edited document when the user
     * applies.
     */
    @FunctionalInterface
    interface SaveHandler {
        void save(List<CobbleTrainerData.PokemonSlot> party, int aiSkill, TrainerBrainDocument brain);
    }

    /**
     * Panel bounds, each column's left edge and width, and the y positions of the category tabs
     * and the content below them, all in editor units.
     */
    private record Layout(int x, int y, int width, int height, int leftX, int leftWidth,
                          int middleX, int middleWidth, int rightX, int rightWidth,
                          int categoryY, int contentY) {}
}
