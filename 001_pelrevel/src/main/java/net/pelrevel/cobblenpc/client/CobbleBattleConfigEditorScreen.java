/*
 * Runs the battle-rules editor screen for a trainer's common settings and its per-round overrides.
 * The fields draftConfig and drafts hold the edits: draftConfig is the working copy for the
 * selected scope, and drafts keeps the base config, the rounds and which of them is selected.
 * Every change replaces draftConfig and calls init(), which throws away all widgets and builds
 * them again from the draft. Typed numbers sit in edit boxes until syncLevelStrict() checks them
 * and writes them into the draft, and that check runs before each toggle, page switch, round
 * switch and save. commitDraftToWorking() stores the draft in drafts, and saveToParent() then
 * passes the whole set to the SaveHandler. Mouse and key input go first to any open flyout or
 * confirmation, and mouse positions are converted to the scaled editor space.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.pelrevel.cobblenpc.BattlePokemonCategory;
import net.pelrevel.cobblenpc.BattleRuleDrafts;
import net.pelrevel.cobblenpc.BattleRuleSettings;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.EditorSettingRowLayout;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerGimmick;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Domain workspace for battle rules. It edits round/common rule drafts and an encounter/drop policy draft, then hands
 * the complete set to the save handler.
 */
final class CobbleBattleConfigEditorScreen extends Screen {
    /**
     * Draws the wrapped text blocks and handles clicks, releases, drags and wheel turns on them
     * before the widgets see the event; render() calls beginFrame() on it every frame.
     */
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final Screen parent;
    private final SaveHandler onSave;
    /**
     * Holds the base config, the round list and the selected round; draftConfig starts as
     * drafts.current() and goes back into it only through commitDraftToWorking() or a restore.
     */
    private final BattleRuleDrafts drafts;
    private final TrainerGeneralInventory generalInventory;
    private final DrmOptionFlyout flyout = new DrmOptionFlyout();
    private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
    private final BattleRuleModFilterFlyout modFilterFlyout = new BattleRuleModFilterFlyout();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final BattleRuleItemCatalog itemCatalog = BattleRuleItemCatalog.load();
    /**
     * Catalog item ids ticked for adding; the set keeps insertion order, so addSelectedBans()
     * appends them in the order they were ticked.
     */
    private final Set<String> catalogSelections = new LinkedHashSet<>();
    /**
     * Ids ticked in the banned list; refreshBans() drops any id that is no longer banned.
     */
    private final Set<String> bannedSelections = new LinkedHashSet<>();
    /**
     * Namespaces passed to the catalog search; when the set is empty, the filter button shows the
     * "all" label.
     */
    private final Set<String> catalogModFilters = new LinkedHashSet<>();
    /**
     * When false, the ENCOUNTER page is not offered, the format choice adds doubles and triples,
     * and the trainer lead, switching, order and equipment widgets are built.
     */
    private final boolean pokemonBattle;
    /**
     * Never changed in place; every edit builds a new config with a with* method or the
     * constructor and assigns it here.
     */
    private CobbleTrainerOptions.BattleConfig draftConfig;
    /**
     * Set by markDirty() and cleared once the draft is committed or the round is restored;
     * commitDraftToWorking() writes the draft back only while this is true.
     */
    private boolean draftDirty;
    /**
     * True only inside resize(), so that restoring field text through setValue does not fire
     * markDirty() through the field responders.
     */
    private boolean restoringFields;
    /**
     * An empty component means the footer falls back to the pending, unsaved or saved text.
     */
    private Component validationStatus = Component.empty();
    /**
     * Exists only while the BATTLE page shows the "fixed" level policy; in every other case init()
     * leaves it null and syncLevelStrict() skips the fixed level.
     */
    private EditBox fixedLevel;
    /**
     * Exists only while the BATTLE page shows the "player_party_average" policy; otherwise it is
     * null.
     */
    private EditBox averageOffset;
    private RulePage rulesPage = RulePage.BATTLE;
    /**
     * Maps a rule JSON property name to its edit box. It is rebuilt on each init(), and
     * syncRulesStrict() checks the entries in insertion order.
     */
    private final Map<String, EditBox> ruleFields = new LinkedHashMap<>();
    /**
     * Filled during init() and drawn in render(), so the static text follows the same rebuild as
     * the widgets.
     */
    private final List<CopyLine> copy = new ArrayList<>();
    private final List<SectionHeading> sections = new ArrayList<>();
    private String catalogQuery = "";
    private String bannedQuery = "";
    /**
     * Zero-based catalog page of 20 entries; refreshCatalog() sets it again from the offset that
     * the search returns.
     */
    private int catalogPage;
    /**
     * Number of matches from the last catalog search, used for the pager buttons and the page
     * count.
     */
    private int catalogTotal;
    private EditBox catalogSearch;
    private EditBox bannedSearch;
    private BattleRuleItemList catalogList;
    private BattleRuleItemList bannedList;
    private Button previousPage;
    private Button nextPage;
    private Button addSelectedBans;
    private Button removeSelectedBans;
    private Button selectAllBans;
    private Button catalogModFilterButton;
    private Button inheritButton;
    /**
     * Y position just below the equipment help text, set by addGimmickContext(); render() draws
     * the gimmick status summary there.
     */
    private int gimmickStatusY;

    /**
     * activeRound picks the scope that opens first. The drafts object wraps the base config and
     * rounds, and draftConfig begins as its current config.
     */
    CobbleBattleConfigEditorScreen(Screen parent, CobbleTrainerOptions.BattleConfig baseConfig,
            List<CobbleTrainerRound> rounds, int activeRound, boolean pokemonBattle,
            TrainerGeneralInventory generalInventory, SaveHandler onSave) {
        super(Component.translatable("screen.cobble_npc.battle_rules.title"));
        this.parent = parent;
        this.drafts = new BattleRuleDrafts(baseConfig, rounds, activeRound);
        this.pokemonBattle = pokemonBattle;
        this.generalInventory = generalInventory;
        this.onSave = onSave;
        this.draftConfig = drafts.current();
    }

    @Override
    protected void init() {
        // init() runs after every edit, so each widget reference is reset to null first; the
        // refresh helpers and the validation step then never act on widgets from an earlier build.
        clearWidgets();
        confirmation.bind(this, this::addRenderableWidget);
        copy.clear();
        sections.clear();
        ruleFields.clear();
        fixedLevel = null;
        averageOffset = null;
        catalogList = null;
        bannedList = null;
        addSelectedBans = null;
        removeSelectedBans = null;
        selectAllBans = null;
        catalogModFilterButton = null;
        inheritButton = null;
        // Flyouts are closed on rebuild so that no picker stays open over widgets that have just
        // been replaced.
        flyout.close();
        modFilterFlyout.close();
        hoverText.clearRegions();
        BattleRuleWorkspaceLayout l = layout();
        // Each navigation action runs only when no modal is open and saveToParent() succeeds, so
        // leaving the screen commits and saves the draft, and an invalid number blocks navigation.
        DrmEditorUi.addNavigation(this,
                (x, icon, label, action) -> addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon,
                        button -> {
                            if (!modalOpen() && saveToParent())
                                action.onPress(button);
                        })),
                () -> {
                });
        addRoundWidgets(l);

        // Rail page buttons start at y 126 and are 32 apart, counted over shown pages only; with
        // ENCOUNTER skipped, the four buttons sit at 126, 158, 190 and 222.
        int y = 126;
        int row = 0;
        for (RulePage page : RulePage.values()) {
            if (page == RulePage.ENCOUNTER && !pokemonBattle)
                continue;
            addRenderableWidget(DrmEditorUi.selectionButton(l.railX(), y + row++ * 32, l.railW(), 28,
                    label(page.key), () -> rulesPage == page, button -> selectPage(page)));
        }

        // Builds the widgets for the current page only; ENCOUNTER can be current only after its
        // rail button, which exists only for Pokémon battles, was pressed.
        switch (rulesPage) {
            case BATTLE -> addBattleWidgets(l);
            case ITEMS -> {
                addItemSettings(l);
                addItemTools(l);
            }
            case LEGENDARY -> addPokemonCategoryWidgets(l);
            case LEADS -> addLeadWidgets(l);
            case ENCOUNTER -> {
                section(l.detailX(), 158, l.detailW(), label("drops_policy"));
                Button naturalDrops = addRenderableWidget(DrmEditorUi.switchButton(l.detailX(), 188,
                        Math.min(300, l.detailW()), tr("screen.cobble_npc.battle_config.natural_drops"),
                        draftConfig::naturalDrops, button -> {
                            // Rebuilds the config with naturalDrops flipped and the level
                            // settings, capture policy and rules carried over.
                            draftConfig = new CobbleTrainerOptions.BattleConfig(draftConfig.levelSettings(),
                                    !draftConfig.naturalDrops(), draftConfig.capturePolicy(), draftConfig.rules());
                            markDirty();
                            init();
                        }));
                DrmEditorUi.addHoverRegion(hoverText, naturalDrops,
                        () -> tr("screen.cobble_npc.battle_config.natural_drops"),
                        () -> tr("screen.cobble_npc.battle_config.natural_drops_help"));
                section(l.detailX(), 236, l.detailW(), label("capture_policy"));
                Button captureAllowed = addRenderableWidget(DrmEditorUi.switchButton(l.detailX(), 266,
                        Math.min(300, l.detailW()), tr("screen.cobble_npc.battle_config.capture_allowed"),
                        draftConfig::captureAllowed, button -> {
                            // The capture policy is stored as a string: "deny" is written when
                            // capture is currently allowed, "allow" in the other case.
                            draftConfig = new CobbleTrainerOptions.BattleConfig(draftConfig.levelSettings(),
                                    draftConfig.naturalDrops(), draftConfig.captureAllowed() ? "deny" : "allow",
                                    draftConfig.rules());
                            markDirty();
                            init();
                        }));
                DrmEditorUi.addHoverRegion(hoverText, captureAllowed,
                        () -> tr("screen.cobble_npc.battle_config.capture_allowed"),
                        () -> tr("screen.cobble_npc.battle_config.capture_help"));
            }
            default -> {
            }
        }

        // The footer row sits 34 above the editor bottom, and the Done button is right-aligned 24
        // from the edge with a width from contentButtonWidth(120, label).
        int footer = editorHeight() - 34;
        Component done = label("done");
        int doneWidth = DrmEditorUi.contentButtonWidth(120, done);
        // onClose() returns to the parent only if the save succeeds, so an invalid field keeps the
        // screen open.
        addSettingButton(editorWidth() - 24 - doneWidth, footer, doneWidth, done, button -> onClose());
    }

    private void addRoundWidgets(BattleRuleWorkspaceLayout l) {
        // The common tab starts at x 100 and numbered round tabs follow 12 further on, each 28
        // wide and 34 apart; with a common tab 60 wide, round 1 sits at 172 and round 2 at 206.
        line(24, 60, 70, label("rounds"));
        Component common = label("common");
        int commonWidth = DrmEditorUi.contentButtonWidth(140, common);
        addRenderableWidget(DrmEditorUi.selectionButton(100, 54, commonWidth, 20, common,
                () -> drafts.selectedRound() == -1, button -> selectRound(-1)));
        int x = 100 + commonWidth + 12;
        for (int index = 0; index < drafts.rounds().size(); index++) {
            // A final copy of the index for the lambdas; selected round -1 stands for the common
            // scope.
            int round = index;
            Button tab = addRenderableWidget(DrmEditorUi.selectionButton(x, 54, 28, 20,
                    Component.literal(Integer.toString(index + 1)), () -> drafts.selectedRound() == round,
                    button -> selectRound(round)));
            // Hover text shows the one-based round number, the round's party size, and "inherited"
            // when the round has no battleConfigOverride or "custom" when it has one.
            DrmEditorUi.addHoverRegion(hoverText, tab, () -> roundText(round),
                    () -> label("round_mapping", round + 1, drafts.rounds().get(round).party().size(),
                            label(drafts.rounds().get(round).battleConfigOverride() == null ? "inherited" : "custom")));
            x += 34;
        }
        line(l.railX(), 338, l.railW(), roundText(drafts.selectedRound()));
        // Restoring applies only to a real round. The confirmed action has drafts inherit the
        // common rules, reloads draftConfig from them and clears the dirty flag, so uncommitted
        // edits to that round are dropped.
        if (drafts.selectedRound() >= 0) {
            inheritButton = addSettingButton(l.railX(), 392, l.railW(), label("restore_common"),
                    button -> confirmation.open(label("restore_common"),
                            label("restore_round_confirm", drafts.selectedRound() + 1),
                            tr("screen.cobble_npc.common.apply"), tr("screen.cobble_npc.common.cancel"), () -> {
                                drafts.inheritSelected();
                                draftConfig = drafts.current();
                                draftDirty = false;
                                validationStatus = Component.empty();
                                init();
                            }));
            // The button is enabled only when there is something to discard: unsaved edits, or a
            // round that already has its own override.
            inheritButton.active = draftDirty || !drafts.inheritsSelected();
        }
    }

    private Component roundText(int round) {
        // A negative round gives the common label; any other round is shown one-based, so round 0
        // reads as round 1.
        return round < 0 ? label("common")
                : tr("screen.cobble_npc.battle_config.round", round + 1);
    }

    private void addBattleWidgets(BattleRuleWorkspaceLayout l) {
        section(l.detailX(), 158, l.detailW(), label("battle_structure"));
        // Pokémon battles offer only inherit and singles; trainer battles also offer doubles and
        // triples.
        ruleChoice(l.detailX(), 184, l.detailW(), "format",
                pokemonBattle ? new String[] { "inherit", "singles" }
                        : new String[] { "inherit", "singles", "doubles", "triples" });
        section(l.detailX(), 224, l.detailW(), label("level"));
        addLevelWidgets(l, 250);
        section(l.detailX(), 340, l.detailW(), label("flee_policy"));
        ruleChoice(l.detailX(), 366, l.detailW(), "fleeMode", new String[] { "native", "immediate", "distance" });
        // The distance field is shown only in distance flee mode; syncRulesStrict() then accepts
        // values from 1 to 512.
        if ("distance".equals(draftConfig.rules().fleeMode())) {
            ruleField(l.detailX(), 394, l.detailW(), "fleeDistance",
                    Integer.toString(draftConfig.rules().fleeDistance()), 3);
        }
        note(l, 422, "flee_note");

        section(l.toolsX(), 158, l.toolsW(), label("gimmicks"));
        // The three gimmick switches sit in the tools column at 28-pixel steps; each gets the
        // policy help hover inside ruleSwitch().
        ruleSwitch(l.toolsX(), 184, l.toolsW(), "megaAllowed");
        ruleSwitch(l.toolsX(), 212, l.toolsW(), "teraAllowed");
        ruleSwitch(l.toolsX(), 240, l.toolsW(), "dynamaxAllowed");
        line(l.toolsX(), 268, l.toolsW(), label("gimmick_note"));
        addGimmickContext(l);
    }

    private void addGimmickContext(BattleRuleWorkspaceLayout l) {
        // Pokémon battles have no trainer equipment, so the equipment block and status summary are
        // skipped and gimmickStatusY is not set.
        if (pokemonBattle)
            return;
        // Starts below the wrapped gimmick note, at 268 plus 12 per line plus a 14 gap; a note
        // that wraps to 2 lines puts the heading at 306.
        int y = 268 + font.split(label("gimmick_note"), l.toolsW()).size() * 12 + 14;
        section(l.toolsX(), y, l.toolsW(), tr("screen.cobble_npc.round_rules.equipment_title"));
        y += 26;
        // The common scope belongs to no round, so it shows only a general line and leaves
        // gimmickStatusY unchanged.
        if (drafts.selectedRound() < 0) {
            flowLine(l.toolsX(), y, l.toolsW(), tr("screen.cobble_npc.round_rules.common_equipment"));
            return;
        }
        TrainerGimmick equipment = drafts.rounds().get(drafts.selectedRound()).trainerGimmick();
        flowLine(l.toolsX(), y, l.toolsW(), tr("screen.cobble_npc.round_rules.equipped",
                tr("screen.cobble_npc.trainer.gimmick.type." + equipment.type())));
        y += 24;
        // The key item line is added only when the item id is not blank; flowLine() returns the y
        // for the next line.
        if (!equipment.keyItem().isBlank()) {
            y = flowLine(l.toolsX(), y, l.toolsW(), Component.literal(equipment.keyItem()));
        }
        gimmickStatusY = flowLine(l.toolsX(), y, l.toolsW(), tr("screen.cobble_npc.round_rules.equipment_help"));
    }

    private Component originText() {
        // Common scope shows its note; a round reads "inherited" only when nothing is unsaved and
        // drafts reports the round as inheriting, and "custom" otherwise.
        return label(drafts.selectedRound() < 0 ? "common_note"
                : (!draftDirty && drafts.inheritsSelected()) ? "inherited" : "custom");
    }

    private void selectRound(int index) {
        // Switching rounds commits the current draft first; if validation fails, the selection
        // stays where it is.
        if (!commitDraftToWorking())
            return;
        // Item selections refer to the previous scope's lists, so they are cleared before the
        // round changes.
        clearItemSelections();
        drafts.selectRound(index);
        draftConfig = drafts.current();
        validationStatus = Component.empty();
        init();
    }

    private void addItemSettings(BattleRuleWorkspaceLayout l) {
        int x = l.detailX();
        section(x, 158, l.detailW(), label("item_permissions"));
        ruleSwitch(x, 184, l.detailW(), "itemsAllowed");
        ruleSwitch(x, 212, l.detailW(), "heldItemsAllowed");
        section(x, 230, l.detailW(), label("item_conditions"));
        // A negative itemLimit means unlimited. The row toggles to 3 when switching to limited and
        // to -1 when switching to unlimited.
        boolean unlimited = draftConfig.rules().itemLimit() < 0;
        Button limitMode = addRenderableWidget(DrmEditorUi.settingRow(x, 256, l.detailW(), label("field.itemLimit"),
                label(unlimited ? "unlimited" : "limited"), button -> {
                    if (!syncLevelStrict())
                        return;
                    JsonObject json = draftConfig.rules().toJson();
                    json.addProperty("itemLimit", unlimited ? 3 : -1);
                    changeRules(json);
                    init();
                }));
        // The limit toggle works only while items are allowed at all.
        limitMode.active = draftConfig.rules().itemsAllowed();
        if (!unlimited) {
            // The count field takes the right part of the row, offset by the smaller of 250 and
            // half the width; at width 400 the offset is 200 and the field row is 200 wide.
            ruleField(x + Math.min(250, l.detailW() / 2), 256, l.detailW() - Math.min(250, l.detailW() / 2),
                    "itemLimit", Integer.toString(draftConfig.rules().itemLimit()), 3,
                    label("field.itemLimitCount"));
        }
        // Two fields share one row with a 12 gap; at width 400 each is 194 wide and the second
        // starts 206 to the right.
        int half = (l.detailW() - 12) / 2;
        ruleField(x, 284, half, "itemMinTurn", Integer.toString(draftConfig.rules().itemMinTurn()), 3);
        ruleField(x + half + 12, 284, l.detailW() - half - 12, "itemMaxHpPercent",
                Integer.toString(draftConfig.rules().itemMaxHpPercent()), 3);
        // At this point ruleFields holds only this page's item fields, and all of them are
        // disabled when items are not allowed; disabled fields are still checked by
        // syncRulesStrict().
        ruleFields.values().forEach(field -> field.active = draftConfig.rules().itemsAllowed());
        DrmEditorUi.addHoverRegion(hoverText, limitMode, () -> label("field.itemLimit"),
                () -> label("item_conditions_note"));
    }

    private void selectPage(RulePage page) {
        // Changing pages only validates; the draft stays uncommitted in draftConfig across pages
        // and is committed on a round switch, navigation or close.
        if (!syncLevelStrict())
            return;
        // Selections are kept while staying on ITEMS and cleared when leaving it.
        if (rulesPage == RulePage.ITEMS && page != RulePage.ITEMS)
            clearItemSelections();
        rulesPage = page;
        validationStatus = Component.empty();
        init();
    }

    private void addLevelWidgets(BattleRuleWorkspaceLayout l, int y) {
        int x = l.detailX();
        // The level policy flyout offers keep, fixed and player_party_average; a pick validates
        // the pending fields, writes the new mode, marks the draft dirty and rebuilds.
        Button levelMode = addRenderableWidget(DrmEditorUi.choiceRow(x, y, l.detailW(),
                tr("screen.cobble_npc.battle_config.level_mode_label"), valueText(draftConfig.levelPolicy()),
                button -> flyout.open(font, tr("screen.cobble_npc.battle_config.level_mode_label"),
                        draftConfig.levelPolicy(),
                        List.of("keep", "fixed", "player_party_average").stream()
                                .map(value -> DrmOptionFlyout.Option.enabled(value, valueText(value)))
                                .toList(),
                        button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                            if (!syncLevelStrict())
                                return;
                            draftConfig = draftConfig
                                    .withLevelSettings(draftConfig.levelSettings().withMode(value));
                            markDirty();
                            init();
                        })));
        DrmEditorUi.addHoverRegion(hoverText, levelMode,
                () -> tr("screen.cobble_npc.battle_config.level_mode_label"),
                () -> tr("screen.cobble_npc.hover.battle_config.level_mode"));
        // A fixed level uses a 3-character field that syncLevelStrict() limits to 1 to 100, plus a
        // trainer/both scope choice.
        if ("fixed".equals(draftConfig.levelPolicy())) {
            fixedLevel = numberRow(x, y + 36, l.detailW(), Integer.toString(draftConfig.fixedLevel()), 3,
                    tr("screen.cobble_npc.battle_config.fixed_level"));
            DrmEditorUi.addHoverRegion(hoverText, fixedLevel,
                    () -> tr("screen.cobble_npc.battle_config.fixed_level"),
                    () -> tr("screen.cobble_npc.hover.battle_config.fixed_level"));
            Button levelScope = addRenderableWidget(DrmEditorUi.choiceRow(x, y + 72, l.detailW(),
                    tr("screen.cobble_npc.battle_config.level_scope_label"),
                    valueText(draftConfig.levelSettings().scope()),
                    button -> flyout.open(font,
                            tr("screen.cobble_npc.battle_config.level_scope_label"),
                            draftConfig.levelSettings().scope(),
                            List.of("trainer", "both").stream()
                                    .map(value -> DrmOptionFlyout.Option.enabled(value,
                                            valueText(value)))
                                    .toList(),
                            button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                                if (!syncLevelStrict())
                                    return;
                                draftConfig = draftConfig
                                        .withLevelSettings(draftConfig.levelSettings().withScope(value));
                                markDirty();
                                init();
                            })));
            DrmEditorUi.addHoverRegion(hoverText, levelScope,
                    () -> tr("screen.cobble_npc.battle_config.level_scope_label"),
                    () -> tr("screen.cobble_npc.hover.battle_config.level_scope"));
            note(l, y + 108, "level_fixed_note");
        } else if ("player_party_average".equals(draftConfig.levelPolicy())) {
            // The offset field allows 4 characters so a sign and two digits fit; syncLevelStrict()
            // limits it to -99 to 99.
            averageOffset = numberRow(x, y + 36, l.detailW(),
                    Integer.toString(draftConfig.levelSettings().averageOffset()), 4,
                    tr("screen.cobble_npc.battle_config.average_offset"));
            DrmEditorUi.addHoverRegion(hoverText, averageOffset,
                    () -> tr("screen.cobble_npc.battle_config.average_offset"),
                    () -> tr("screen.cobble_npc.battle_config.average_help"));
            note(l, y + 72, "level_average_note");
        } else {
            // The keep policy needs no input, so only its note is drawn.
            note(l, y + 42, "level_keep_note");
        }
    }

    private void addPokemonCategoryWidgets(BattleRuleWorkspaceLayout l) {
        section(l.detailX(), 158, l.detailW(), label("pokemon_categories_block"));
        int y = 186;
        // One checkbox for each category, 22 pixels apart; each reads its checked state from the
        // draft through a supplier, so the toggle does not call init().
        for (BattlePokemonCategory category : BattlePokemonCategory.values()) {
            addRenderableWidget(DrmEditorUi.checkboxButton(l.detailX(), y, l.detailW(),
                    tr(category.translationKey()),
                    () -> draftConfig.rules().blockedPokemonCategories().contains(category), button -> {
                        if (!syncLevelStrict())
                            return;
                        JsonObject json = draftConfig.rules().toJson();
                        // Expects toJson() to include the blockedPokemonCategories array. Removal
                        // matches by JsonPrimitive equality on the category id.
                        JsonArray blocked = json.getAsJsonArray("blockedPokemonCategories");
                        if (draftConfig.rules().blockedPokemonCategories().contains(category)) {
                            blocked.remove(new JsonPrimitive(category.id()));
                        } else {
                            blocked.add(category.id());
                        }
                        changeRules(json);
                    }));
            y += 22;
        }
        note(l, y + 8, "pokemon_categories_note");
    }

    private void addLeadWidgets(BattleRuleWorkspaceLayout l) {
        int x = l.detailX();
        section(x, 158, l.detailW(), label("lead_selection"));
        ruleSwitch(x, 184, l.detailW(), "leadDuel");
        ruleChoice(x, 214, l.detailW(), "playerLead", new String[] { "selected", "random", "slot" });
        if ("slot".equals(draftConfig.rules().playerLead())) {
            // Slots are shown one-based here and stored zero-based, because syncRulesStrict()
            // subtracts 1 from every key ending in "Slot"; stored slot 2 appears as "3".
            ruleField(x, 244, l.detailW(), "playerSlot", Integer.toString(draftConfig.rules().playerSlot() + 1), 1);
        }
        if (!pokemonBattle) {
            // When the trainer uses a fixed slot order, trainer lead settings do not apply, so the
            // choice and its slot field are disabled.
            boolean engineSwitching = !draftConfig.rules().usesTrainerSlotOrder();
            Button trainerLead = ruleChoice(x, 280, l.detailW(), "trainerLead",
                    new String[] { "selected", "random", "slot" });
            trainerLead.active = engineSwitching;
            if ("slot".equals(draftConfig.rules().trainerLead())) {
                ruleField(x, 310, l.detailW(), "trainerSlot", Integer.toString(draftConfig.rules().trainerSlot() + 1), 1);
                // The field was just registered under this key by ruleField(), so the lookup finds
                // it.
                ruleFields.get("trainerSlot").active = engineSwitching;
            }
            section(x, 346, l.detailW(), label("trainer_switching"));
            Button trainerSwitch = ruleChoice(x, 374, l.detailW(), "trainerSwitch",
                    new String[] { "engine", "slot_order" });
            DrmEditorUi.addHoverRegion(hoverText, trainerSwitch,
                    () -> tr("screen.cobble_npc.battle_rules.trainerSwitch"), () -> label("trainer_switch_note"));
            addTrainerOrderWidgets(l);
        }
        // The note moves down to 406 when the trainer switching widgets are present above it.
        note(l, pokemonBattle ? 290 : 406, pokemonBattle ? "lead_note" : "trainer_switch_note");
    }

    private void addTrainerOrderWidgets(BattleRuleWorkspaceLayout l) {
        // The order rows stay visible but are disabled unless the trainer uses a slot order.
        boolean enabled = draftConfig.rules().usesTrainerSlotOrder();
        section(l.toolsX(), 158, l.toolsW(), label("trainer_order"));
        line(l.toolsX(), 184, l.toolsW(), label(enabled ? "trainer_order_help" : "trainer_order_disabled"));
        List<Integer> order = draftConfig.rules().trainerSlotOrder();
        // Always six rows, so trainerSlotOrder() must supply at least six entries; a value of -1
        // shows as automatic.
        for (int position = 0; position < 6; position++) {
            int index = position;
            int partySlot = order.get(position);
            Component rowTitle = label("trainer_order_position", position + 1);
            Button row = addRenderableWidget(DrmEditorUi.settingRow(l.toolsX(), 216 + position * 30, l.toolsW(),
                    rowTitle, trainerOrderValue(partySlot), button -> openTrainerOrderPicker(button, index)));
            row.active = enabled;
            DrmEditorUi.addHoverRegion(hoverText, row, () -> rowTitle, () -> label("trainer_order_help"));
        }
    }

    /**
     * Validation runs before the picker opens, not when an option is picked.
     */
    private void openTrainerOrderPicker(Button source, int position) {
        if (!syncLevelStrict())
            return;
        List<Integer> order = draftConfig.rules().trainerSlotOrder();
        int current = order.get(position);
        List<DrmOptionFlyout.Option> options = new ArrayList<>();
        // Option values are strings: "-1" for automatic, then "0" to "5" for party slots, shown
        // one-based.
        options.add(DrmOptionFlyout.Option.enabled(Integer.toString(-1), label("trainer_order_auto")));
        IntStream.range(0, 6).mapToObj(slot -> DrmOptionFlyout.Option.enabled(Integer.toString(slot),
                label("trainer_order_party_slot", slot + 1))).forEach(options::add);
        flyout.open(font, label("trainer_order_position", position + 1), Integer.toString(current), options,
                source.getX(), source.getY(), editorWidth(), editorHeight(), value -> {
                    int selected = Integer.parseInt(value);
                    List<Integer> next = new ArrayList<>(draftConfig.rules().trainerSlotOrder());
                    // A party slot may appear at only one position: picking a slot already used
                    // elsewhere resets that position to -1. With [2, -1, ...], choosing slot 2 for
                    // position 1 gives [-1, 2, ...]. Automatic may repeat.
                    if (selected >= 0) {
                        int occupied = next.indexOf(selected);
                        if (occupied >= 0 && occupied != position)
                            next.set(occupied, -1);
                    }
                    next.set(position, selected);
                    JsonArray jsonOrder = new JsonArray();
                    next.forEach(jsonOrder::add);
                    JsonObject json = draftConfig.rules().toJson();
                    json.add("trainerSlotOrder", jsonOrder);
                    changeRules(json);
                    init();
                });
    }

    private Component trainerOrderValue(int partySlot) {
        // -1 shows as automatic; any other value is shown as a one-based party slot.
        return partySlot == -1 ? label("trainer_order_auto")
                : label("trainer_order_party_slot", partySlot + 1);
    }

    private void ruleSwitch(int x, int y, int width, String key) {
        Button widget = addRenderableWidget(DrmEditorUi.switchButton(x, y, Math.min(320, width),
                tr("screen.cobble_npc.battle_rules." + key),
                () -> draftConfig.rules().toJson().get(key).getAsBoolean(), button -> {
                    if (!syncLevelStrict())
                        return;
                    JsonObject json = draftConfig.rules().toJson();
                    json.addProperty(key, !json.get(key).getAsBoolean());
                    changeRules(json);
                    init();
                }));
        // Only the three gimmick switches get the shared policy help hover.
        if (key.equals("megaAllowed") || key.equals("teraAllowed") || key.equals("dynamaxAllowed")) {
            DrmEditorUi.addHoverRegion(hoverText, widget, () -> tr("screen.cobble_npc.battle_rules." + key),
                    () -> tr("screen.cobble_npc.round_rules.policy_help"));
        }
    }

    private Button ruleChoice(int x, int y, int width, String key, String[] choices) {
        // The current value is read when the row is built, which stays correct because every pick
        // triggers init().
        String current = draftConfig.rules().toJson().get(key).getAsString();
        return addRenderableWidget(DrmEditorUi.choiceRow(x, y, width,
                tr("screen.cobble_npc.battle_rules." + key), choiceText(key, current), button -> {
                    // Validation runs when the flyout opens; the pick callback applies the value
                    // without checking again.
                    if (!syncLevelStrict())
                        return;
                    flyout.open(font,
                            tr("screen.cobble_npc.battle_rules." + key), current,
                            Arrays.stream(choices).map(value -> DrmOptionFlyout.Option.enabled(value,
                                    choiceText(key, value))).toList(),
                            button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                                JsonObject json = draftConfig.rules().toJson();
                                json.addProperty(key, value);
                                changeRules(json);
                                init();
                            });
                }));
    }

    private Component choiceText(String key, String value) {
        // Inside a round, "inherit" for format is shown together with the round's own format
        // instead of the generic inherit text.
        if ("format".equals(key) && "inherit".equals(value) && drafts.selectedRound() >= 0) {
            return tr("screen.cobble_npc.round_rules.legacy_format",
                    tr("screen.cobble_npc.trainer.format."
                            + drafts.rounds().get(drafts.selectedRound()).format()));
        }
        return tr("screen.cobble_npc.battle_rules.value." + value);
    }

    private void ruleField(int x, int y, int width, String key, String value, int maxLength) {
        // The title defaults to the field.<key> label.
        ruleField(x, y, width, key, value, maxLength, label("field." + key));
    }

    private void ruleField(int x, int y, int width, String key, String value, int maxLength, Component title) {
        EditorSettingRowLayout row = EditorSettingRowLayout.of(x, width);
        // The label is drawn 5 pixels and the field 1 pixel below y, so the text lines up with the
        // box.
        line(row.labelX(), y + 5, row.labelWidth(), title);
        // Registering under the rule key is what makes syncRulesStrict() parse the field and copy
        // it into the rules.
        ruleFields.put(key, numberField(row.controlX(), y + 1, value, maxLength, title));
    }

    private EditBox numberRow(int x, int y, int width, String value, int maxLength, Component title) {
        EditorSettingRowLayout row = EditorSettingRowLayout.of(x, width);
        line(row.labelX(), y + 5, row.labelWidth(), title);
        return numberField(row.controlX(), y + 1, value, maxLength, title);
    }

    private EditBox numberField(int x, int y, String value, int maxLength, Component title) {
        // Fixed 72 by 18 box; any keystroke marks the draft dirty, and parsing is left to the sync
        // step.
        EditBox field = DrmEditorUi.textField(font, x, y, 72, 18, title);
        field.setMaxLength(maxLength);
        field.setValue(value);
        field.setResponder(text -> markDirty());
        return addRenderableWidget(field);
    }

    private boolean syncRulesStrict() {
        JsonObject json = draftConfig.rules().toJson();
        for (Map.Entry<String, EditBox> entry : ruleFields.entrySet()) {
            String key = entry.getKey();
            Integer number = parseInteger(entry.getValue().getValue());
            // Keys ending in "Slot" accept 1 to 6 and are stored minus one; fleeDistance accepts 1
            // to 512; itemMaxHpPercent 0 to 100; every other field 0 to 999. A blank or
            // non-numeric value fails.
            int min = (key.endsWith("Slot") || "fleeDistance".equals(key)) ? 1 : 0;
            int max = key.endsWith("Slot") ? 6
                    : "fleeDistance".equals(key) ? 512 : "itemMaxHpPercent".equals(key) ? 100 : 999;
            // The first invalid field in insertion order gets focus and the status message, and
            // the method returns before any value is applied.
            if (number == null || number < min || number > max) {
                validationStatus = tr("screen.cobble_npc.battle_rules.invalid");
                setFocused(entry.getValue());
                return false;
            }
            json.addProperty(key, key.endsWith("Slot") ? number - 1 : number);
        }
        // Rules are replaced only when the parsed values differ, so syncing unchanged fields does
        // not mark the draft dirty.
        if (!BattleRuleSettings.fromJson(json).equals(draftConfig.rules()))
            changeRules(json);
        return true;
    }

    private void markDirty() {
        // Ignored while resize() restores typed text, because that text has already been counted.
        if (restoringFields)
            return;
        draftDirty = true;
        validationStatus = Component.empty();
        // Any unsaved edit can be discarded by restoring, so the restore button is enabled.
        if (inheritButton != null)
            inheritButton.active = true;
    }

    private void changeRules(JsonObject json) {
        // The edited JSON goes back through fromJson() before it is stored in the draft.
        draftConfig = draftConfig.withRules(BattleRuleSettings.fromJson(json));
        markDirty();
    }

    private void addItemTools(BattleRuleWorkspaceLayout l) {
        int listY = 358;
        // The banned list fills the detail column from y 358 to the layout bottom; the catalog
        // fills the tools column.
        int listHeight = l.bottom() - listY;
        section(l.detailX(), 312, Math.max(120, l.detailW() - 260), label("banned_items"));
        Component removeLabel = label("remove_selected", bannedSelections.size());
        int removeMaxWidth = 132;
        removeSelectedBans = addSettingButton(l.detailX() + l.detailW() - removeMaxWidth, 306, removeMaxWidth,
                removeLabel, button -> removeSelectedBans());
        // Buttons are created at their maximum width and then moved by the width they report, so
        // their right edge stays flush with the column.
        removeSelectedBans.setX(l.detailX() + l.detailW() - removeSelectedBans.getWidth());
        Component selectLabel = label(allBansSelected() ? "deselect_all" : "select_all");
        int selectMaxWidth = 112;
        selectAllBans = addSettingButton(removeSelectedBans.getX() - 6 - selectMaxWidth, 306,
                selectMaxWidth, selectLabel, button -> toggleSelectAllBans());
        selectAllBans.setX(removeSelectedBans.getX() - 6 - selectAllBans.getWidth());
        // A change to the banned query calls refreshBans(true); other refreshes pass false.
        bannedSearch = search(l.detailX(), 332, l.detailW(), bannedQuery, "search_bans", value -> {
            bannedQuery = value;
            refreshBans(true);
        });
        bannedList = addRenderableWidget(new BattleRuleItemList(l.detailX(), listY, l.detailW(), listHeight,
                label("banned_items"), false, bannedSelections::contains, this::toggleBannedSelection));

        section(l.toolsX(), 102, l.toolsW(), label("catalog_title"));
        line(l.toolsX(), 124, l.toolsW(), label("catalog_hint"));
        Component addLabel = label("add_selected", catalogSelections.size());
        int addMaxWidth = 116;
        addSelectedBans = addSettingButton(l.toolsX() + l.toolsW() - addMaxWidth, 142, addMaxWidth, addLabel,
                button -> addSelectedBans());
        addSelectedBans.setX(l.toolsX() + l.toolsW() - addSelectedBans.getWidth());
        Component filterLabel = modFilterLabel();
        // The filter button takes the row space left beside the add button, at least 48; with a
        // tools width of 300 it is 178.
        int filterWidth = Math.max(48, l.toolsW() - addMaxWidth - 6);
        catalogModFilterButton = addSettingButton(l.toolsX(), 142, filterWidth, filterLabel,
                button -> modFilterFlyout.open(font, itemCatalog.namespaces(), catalogModFilters, editorWidth(),
                        editorHeight(), selected -> {
                            // A new namespace choice replaces the whole filter set and goes back
                            // to the first catalog page.
                            catalogModFilters.clear();
                            catalogModFilters.addAll(selected);
                            catalogPage = 0;
                            refreshCatalog();
                            refreshItemActions();
                        }));
        // Each change to the query goes back to page 0 before the search runs again.
        catalogSearch = search(l.toolsX(), 168, l.toolsW(), catalogQuery, "search_catalog", value -> {
            catalogQuery = value;
            catalogPage = 0;
            refreshCatalog();
        });
        // The catalog list stops 32 above the bottom, leaving room for the pager row at bottom
        // minus 24.
        catalogList = addRenderableWidget(new BattleRuleItemList(l.toolsX(), 194, l.toolsW(), l.bottom() - 194 - 32,
                label("catalog_title"), true, catalogSelections::contains, this::toggleCatalogSelection));
        int pagerY = l.bottom() - 24;
        previousPage = addSettingButton(l.toolsX(), pagerY, 62, tr("screen.cobble_npc.trainer.advanced.previous"),
                button -> {
                    // The page counter is moved before the search; refreshCatalog() then sets it
                    // again from the offset the search returns.
                    catalogPage--;
                    refreshCatalog();
                });
        nextPage = addSettingButton(previousPage.getX() + previousPage.getWidth() + 6, pagerY, 62,
                tr("screen.cobble_npc.trainer.advanced.next"),
                button -> {
                    catalogPage++;
                    refreshCatalog();
                });
        refreshBans(false);
        refreshCatalog();
    }

    private EditBox search(int x, int y, int w, String current, String key, Consumer<String> changed) {
        // The search box allows 100 characters, uses its label as the hint, and calls the
        // responder on every change.
        EditBox field = DrmEditorUi.textField(font, x, y, w, 18, label(key));
        field.setMaxLength(100);
        field.setValue(current);
        field.setHint(label(key));
        field.setResponder(changed);
        return addRenderableWidget(field);
    }

    private void refreshCatalog() {
        // Skipped when the ITEMS page is not built.
        if (catalogList == null)
            return;
        // Asks for 20 entries from offset page times 20, with a negative page clamped to 0, and
        // passes the current ban list as a set.
        BattleRuleItemCatalog.Page page = itemCatalog.search(catalogQuery, catalogModFilters,
                Set.copyOf(draftConfig.rules().bannedItems()), Math.max(0, catalogPage) * 20, 20);
        catalogTotal = page.total();
        // The page is recomputed from the returned offset; an offset of 40 gives page 2.
        catalogPage = page.offset() / 20;
        catalogList.entries(page.entries(), true);
        refreshItemActions();
    }

    private void refreshBans(boolean reset) {
        if (bannedList == null)
            return;
        // Selections are limited to ids that are still banned before the list is filled again.
        bannedSelections.retainAll(draftConfig.rules().bannedItems());
        bannedList.entries(filteredBannedEntries(), reset);
        refreshItemActions();
    }

    private void refreshItemActions() {
        // Each label is set again and the button moved again, because the count in the label
        // changes its width.
        if (addSelectedBans != null) {
            addSelectedBans.setMessage(label("add_selected", catalogSelections.size()));
            BattleRuleWorkspaceLayout l = layout();
            addSelectedBans.setX(l.toolsX() + l.toolsW() - addSelectedBans.getWidth());
            // Adding needs at least one selection, and the ban list must hold fewer than 128 ids.
            addSelectedBans.active = !catalogSelections.isEmpty()
                    && draftConfig.rules().bannedItems().size() < 128;
        }
        if (removeSelectedBans != null) {
            removeSelectedBans.setMessage(label("remove_selected", bannedSelections.size()));
            BattleRuleWorkspaceLayout l = layout();
            removeSelectedBans.setX(l.detailX() + l.detailW() - removeSelectedBans.getWidth());
            removeSelectedBans.active = !bannedSelections.isEmpty();
        }
        if (selectAllBans != null) {
            selectAllBans.setMessage(label(allBansSelected() ? "deselect_all" : "select_all"));
            // removeSelectedBans is set in the same addItemTools() build as selectAllBans, so its
            // position is available here.
            selectAllBans.setX(removeSelectedBans.getX() - 6 - selectAllBans.getWidth());
            selectAllBans.active = !draftConfig.rules().bannedItems().isEmpty();
        }
        if (catalogModFilterButton != null) {
            catalogModFilterButton.setMessage(modFilterLabel());
        }
        if (previousPage != null)
            previousPage.active = catalogPage > 0;
        if (nextPage != null)
            nextPage.active = (catalogPage + 1) * 20 < catalogTotal;
    }

    private void toggleCatalogSelection(String id) {
        // remove() returns false when the id was not present, and only then is it added, which
        // toggles the id.
        if (!catalogSelections.remove(id)) {
            catalogSelections.add(id);
        }
        validationStatus = Component.empty();
        refreshItemActions();
    }

    private void toggleBannedSelection(String id) {
        if (!bannedSelections.remove(id)) {
            bannedSelections.add(id);
        }
        validationStatus = Component.empty();
        refreshItemActions();
    }

    private void addSelectedBans() {
        if (catalogSelections.isEmpty())
            return;
        Set<String> values = new LinkedHashSet<>(draftConfig.rules().bannedItems());
        Set<String> added = new LinkedHashSet<>();
        // Stops at 128 bans. Each id that really enters the list leaves the selection, and each id
        // still selected afterwards, whether cut off by the cap or already banned, shows the
        // ban_limit message. With 126 bans and 5 selected ids, 2 are added and 3 stay.
        for (String id : catalogSelections) {
            if (values.size() >= 128)
                break;
            if (values.add(id))
                added.add(id);
        }
        catalogSelections.removeAll(added);
        boolean reachedLimit = !catalogSelections.isEmpty();
        updateBans(List.copyOf(values));
        if (reachedLimit)
            validationStatus = label("ban_limit");
    }

    private void removeSelectedBans() {
        if (bannedSelections.isEmpty())
            return;
        List<String> values = new ArrayList<>(draftConfig.rules().bannedItems());
        // Removing keeps the order of the remaining bans.
        values.removeIf(bannedSelections::contains);
        bannedSelections.clear();
        updateBans(values);
    }

    private void toggleSelectAllBans() {
        List<String> ids = draftConfig.rules().bannedItems();
        // Selects every banned id unless all are already selected, in which case it clears the
        // selection.
        if (allBansSelected()) {
            bannedSelections.clear();
        } else {
            bannedSelections.addAll(ids);
        }
        refreshItemActions();
    }

    private boolean allBansSelected() {
        List<String> ids = draftConfig.rules().bannedItems();
        // An empty ban list never counts as fully selected, so the button then reads "select all".
        return !ids.isEmpty() && bannedSelections.containsAll(ids);
    }

    private List<BattleRuleItemList.Entry> filteredBannedEntries() {
        // Case-insensitive substring match on the id or the display name; a blank query keeps
        // every ban.
        String query = bannedQuery.strip().toLowerCase(Locale.ROOT);
        return draftConfig.rules().bannedItems().stream().map(BattleRuleItemList.Entry::of)
                .filter(entry -> query.isEmpty() || entry.id().toLowerCase(Locale.ROOT).contains(query)
                        || entry.name().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private Component modFilterLabel() {
        // No filter shows the "all" text, one namespace shows its name, and several show their
        // count.
        return label("mod_filter", catalogModFilters.isEmpty()
                ? label("mod_filter_all")
                : catalogModFilters.size() == 1 ? Component.literal(catalogModFilters.iterator().next())
                : label("mod_filter_selected", catalogModFilters.size()));
    }

    private void clearItemSelections() {
        catalogSelections.clear();
        bannedSelections.clear();
    }

    private void updateBans(List<String> ids) {
        // Writes the new list into the rules, then refreshes both lists, because the catalog
        // search also receives the ban list.
        JsonObject json = draftConfig.rules().toJson();
        JsonArray values = new JsonArray();
        ids.forEach(values::add);
        json.add("bannedItems", values);
        changeRules(json);
        refreshBans(false);
        refreshCatalog();
        refreshItemActions();
    }

    private boolean saveToParent() {
        // Validation or commit failure stops the save and leaves the caller's action undone.
        if (!commitDraftToWorking())
            return false;
        // The handler receives the base config, the rounds and the selected round (-1 for common);
        // when there is no handler the method still reports success.
        if (onSave != null)
            onSave.save(drafts.base(), drafts.rounds(), drafts.selectedRound());
        return true;
    }

    private boolean commitDraftToWorking() {
        // Validation runs even when nothing is dirty, so an invalid typed value always blocks the
        // commit.
        if (!syncLevelStrict())
            return false;
        if (!draftDirty)
            return true;
        // Only a dirty draft is written back to drafts; then the flag is cleared.
        drafts.setCurrent(draftConfig);
        draftDirty = false;
        return true;
    }

    private boolean syncLevelStrict() {
        // Rule fields are checked before the level fields; this method is the single entry point
        // that every action calls before it changes the draft.
        if (!syncRulesStrict())
            return false;
        if ("fixed".equals(draftConfig.levelPolicy()) && fixedLevel != null) {
            Integer parsed = parseInteger(fixedLevel.getValue());
            // A fixed level must be 1 to 100; on failure the field is focused and nothing changes.
            if (parsed == null || parsed < 1 || parsed > 100) {
                validationStatus = tr("screen.cobble_npc.battle_config.error.fixed_level");
                fixedLevel.setFocused(true);
                return false;
            }
            draftConfig = draftConfig.withLevelSettings(draftConfig.levelSettings().withFixedLevel(parsed));
        } else if ("player_party_average".equals(draftConfig.levelPolicy()) && averageOffset != null) {
            Integer parsed = parseInteger(averageOffset.getValue());
            // The average offset must be -99 to 99.
            if (parsed == null || parsed < -99 || parsed > 99) {
                validationStatus = tr("screen.cobble_npc.battle_config.error.average_offset");
                averageOffset.setFocused(true);
                return false;
            }
            draftConfig = draftConfig.withLevelSettings(draftConfig.levelSettings().withAverageOffset(parsed));
        }
        // Success clears any earlier error message.
        validationStatus = Component.empty();
        return true;
    }

    private Component valueText(String value) {
        return tr("screen.cobble_npc.battle_config.value." + value);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // super.resize() runs init(), which refills fields from draftConfig, so text typed but not
        // yet synced is saved first, keyed by rule name, and put back afterwards.
        Map<String, String> raw = new LinkedHashMap<>();
        ruleFields.forEach((key, field) -> raw.put(key, field.getValue()));
        String fixed = fixedLevel == null ? null : fixedLevel.getValue();
        String average = averageOffset == null ? null : averageOffset.getValue();
        restoringFields = true;
        try {
            super.resize(minecraft, width, height);
            raw.forEach((key, value) -> {
                // Fields missing from the rebuilt page are skipped.
                if (ruleFields.containsKey(key))
                    ruleFields.get(key).setValue(value);
            });
            if (fixed != null && fixedLevel != null)
                fixedLevel.setValue(fixed);
            if (average != null && averageOffset != null)
                averageOffset.setValue(average);
        } finally {
            restoringFields = false;
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        // All drawing is scaled by renderScale(), and the mouse is converted into unscaled editor
        // coordinates to match.
        double scale = renderScale();
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0F);
        BattleRuleWorkspaceLayout l = layout();
        DrmEditorUi.backdrop(context, editorWidth(), editorHeight(), -535817190);
        DrmEditorUi.mainPanel(context, 6, 6, editorWidth() - 12, editorHeight() - 12, -401138395);
        DrmEditorUi.drawText(context, font, title, 80, 22, DrmEditorUi.textColor());
        DrmEditorUi.horizontalDivider(context, 16, 44, editorWidth() - 32);
        DrmEditorUi.horizontalDivider(context, 16, 88, editorWidth() - 32);
        DrmEditorUi.verticalDivider(context, l.detailX() - 12, 100, l.bottom() - 100);
        DrmEditorUi.drawText(context, font, label("rule_list"), l.railX(), 104, -7488513);
        DrmEditorUi.drawText(context, font,
                label("page_title", label(rulesPage.key), roundText(drafts.selectedRound())), l.detailX(), 102,
                -5767312);
        drawWrapped(context, originText(), l.railX(), 358, l.railW(), 3, DrmEditorUi.mutedTextColor());
        drawWrapped(context, label(rulesPage.key + ".description"), l.detailX(), 124, l.detailW(), 3,
                DrmEditorUi.mutedTextColor());
        if (rulesPage == RulePage.ITEMS) {
            DrmEditorUi.verticalDivider(context, l.toolsX() - 12, 100, l.bottom() - 100);
            // The page total is rounded up, with at least 1; 41 entries give (41 + 19) / 20 = 3
            // pages. nextPage exists here because ITEMS pages always build the pager.
            DrmEditorUi.drawText(context, font,
                    label("page_count", catalogPage + 1, Math.max(1, (catalogTotal + 19) / 20)),
                    nextPage.getX() + nextPage.getWidth() + 12, l.bottom() - 18, DrmEditorUi.mutedTextColor());
        }
        if (rulesPage == RulePage.BATTLE || rulesPage == RulePage.LEADS)
            DrmEditorUi.verticalDivider(context, l.toolsX() - 12, 100, l.bottom() - 100);
        for (SectionHeading section : sections) {
            DrmEditorUi.drawText(context, font, section.text(), section.x(), section.y(), -5767312);
            // The rule after a heading starts 10 past the text but no further than 8 before the
            // section's end, and it is drawn only when more than 4 pixels remain.
            int dividerX = section.x() + Math.min(section.width() - 8, font.width(section.text()) + 10);
            int dividerWidth = section.x() + section.width() - dividerX;
            if (dividerWidth > 4) {
                DrmEditorUi.horizontalDivider(context, dividerX, section.y() + 5, dividerWidth);
            }
        }
        for (CopyLine line : copy) {
            drawWrapped(context, line.text(), line.x(), line.y(), line.width(), line.maxLines(), -4668720);
        }
        // Drawn only in the same case in which addGimmickContext() set gimmickStatusY.
        if (rulesPage == RulePage.BATTLE && !pokemonBattle && drafts.selectedRound() >= 0) {
            drawWrapped(context,
                    BattleRuleGimmickSummary.status(
                            drafts.rounds().get(drafts.selectedRound()).trainerGimmick(), draftConfig.rules(),
                            generalInventory),
                    l.toolsX(), gimmickStatusY, l.toolsW(), 4, -11398);
        }
        DrmEditorUi.horizontalDivider(context, 16, editorHeight() - 64, editorWidth() - 32);
        // Priority: a validation error, then a warning that catalog selections are not yet added,
        // then the unsaved or saved help text.
        Component status = !validationStatus.getString().isEmpty() ? validationStatus
                : !catalogSelections.isEmpty() ? label("pending_warning")
                        : label(hasUnsavedChanges() ? "unsaved" : "saved_help");
        drawWrapped(context, status, 24, editorHeight() - 48, editorWidth() - 170, 2,
                validationStatus.getString().isEmpty() ? DrmEditorUi.mutedTextColor() : -30584);
        // While a modal is open, widgets get a far-off mouse position so that none of them shows
        // hover beneath it.
        super.render(context, modalOpen() ? -10000 : mx, modalOpen() ? -10000 : my, delta);
        if (catalogList != null)
            catalogList.renderHover(context, mx, my, editorWidth(), editorHeight(), modalOpen());
        if (bannedList != null)
            bannedList.renderHover(context, mx, my, editorWidth(), editorHeight(), modalOpen());
        if (modalOpen()) {
            // The dropdown style is used only when the option flyout is the open modal;
            // confirmation and mod filter use the full flyout backdrop.
            if (flyout.isDropdown() && !confirmation.isOpen() && !modFilterFlyout.isOpen()) {
                DrmEditorUi.beginDropdown(context);
            } else {
                DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
            }
            try {
                if (confirmation.isOpen()) {
                    confirmation.render(context, font, editorWidth(), editorHeight(), mx, my);
                } else if (modFilterFlyout.isOpen()) {
                    modFilterFlyout.render(context, font, mx, my, delta);
                } else {
                    flyout.render(context, font, mx, my);
                }
            } finally {
                // end() runs in finally so the flyout drawing state is always closed.
                EditorFlyoutUi.end(context);
            }
        }
        // Hover text is drawn last, above every modal and widget.
        DrmEditorUi.renderHover(hoverText, context, font, mx, my, editorWidth(), editorHeight(), modalOpen());
        context.pose().popPose();
    }

    private void note(BattleRuleWorkspaceLayout l, int y, String key) {
        // Notes go in the detail column, at most 400 wide.
        line(l.detailX(), y, Math.min(400, l.detailW()), label(key));
    }

    private void line(int x, int y, int width, Component text) {
        copy.add(new CopyLine(x, y, width, text));
    }

    private void section(int x, int y, int width, Component text) {
        // Width is kept at least 1 so the divider maths in render() stays valid for a zero-width
        // column.
        sections.add(new SectionHeading(x, y, Math.max(1, width), text));
    }

    private boolean modalOpen() {
        // The three overlays are checked together; any one of them counts as a modal.
        return flyout.isOpen() || confirmation.isOpen() || modFilterFlyout.isOpen();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Coordinates are converted once; the open modal, checked in fixed order, consumes the
        // click before label regions or widgets get it.
        double mx = AddonEditorViewport.toEditorMouse(x, renderScale());
        double my = AddonEditorViewport.toEditorMouse(y, renderScale());
        if (confirmation.isOpen())
            return confirmation.mouseClicked(mx, my, button, editorWidth(), editorHeight());
        if (modFilterFlyout.isOpen())
            return modFilterFlyout.mouseClicked(mx, my, button);
        if (flyout.isOpen())
            return flyout.mouseClicked(mx, my, button);
        if (labelRegions.click(mx, my, button))
            return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A release goes to the open modal first, and a confirmation always consumes it.
        if (confirmation.isOpen()) {
            confirmation.release(button);
            return true;
        }
        if (modFilterFlyout.isOpen())
            return modFilterFlyout.mouseReleased(button);
        if (flyout.isOpen())
            return flyout.mouseReleased();
        if (modalOpen())
            return true;
        if (labelRegions.release(button))
            return true;
        return super.mouseReleased(AddonEditorViewport.toEditorMouse(x, renderScale()),
                AddonEditorViewport.toEditorMouse(y, renderScale()), button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (confirmation.isOpen()) {
            // Modal and label drag handlers get the raw position divided by the render scale;
            // widgets get the converted position and scaled deltas.
            confirmation.drag(x / renderScale(), y / renderScale(), button);
            return true;
        }
        if (modFilterFlyout.isOpen())
            return modFilterFlyout.mouseDragged(x / renderScale(), y / renderScale(), button);
        if (flyout.isOpen())
            return flyout.mouseDragged(y / renderScale());
        if (modalOpen())
            return true;
        if (labelRegions.drag(x / renderScale(), y / renderScale(), button))
            return true;
        return super.mouseDragged(AddonEditorViewport.toEditorMouse(x, renderScale()),
                AddonEditorViewport.toEditorMouse(y, renderScale()), button, dx / renderScale(), dy / renderScale());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (confirmation.isOpen()) {
            // An open confirmation takes the wheel turn with coordinates divided by the scale.
            confirmation.wheel(x / renderScale(), y / renderScale(), vertical);
            return true;
        }
        double mx = AddonEditorViewport.toEditorMouse(x, renderScale());
        double my = AddonEditorViewport.toEditorMouse(y, renderScale());
        if (confirmation.isOpen())
            return true;
        if (modFilterFlyout.isOpen())
            return modFilterFlyout.mouseScrolled(mx, my, vertical);
        // The option flyout consumes every wheel turn whether it scrolled or not.
        if (flyout.isOpen()) {
            flyout.mouseScrolled(mx, my, vertical);
            return true;
        }
        if (labelRegions.wheel(mx, my, vertical))
            return true;
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // The option flyout swallows typed characters, and any other modal except the mod filter
        // also blocks typing into fields underneath.
        if (flyout.isOpen())
            return true;
        if (modFilterFlyout.isOpen())
            return modFilterFlyout.charTyped(chr, modifiers);
        return modalOpen() || super.charTyped(chr, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Keys go to the open modal first, in the same order as clicks.
        if (confirmation.isOpen())
            return confirmation.keyPressed(key, scan, modifiers);
        if (modFilterFlyout.isOpen())
            return modFilterFlyout.keyPressed(key, scan, modifiers);
        if (flyout.isOpen())
            return flyout.keyPressed(key);
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The full editor surface is rendered by render().
    }

    /**
     * Left empty so nothing is drawn beneath the panel that render() draws.
     */
    public void renderTransparentBackground(GuiGraphics context) {
    }

    /**
     * Does nothing, so the focused widget stays focused when this is called.
     */
    public void clearFocus() {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }

    @Override
    public void onClose() {
        // If validation fails, the screen stays open with the error shown.
        if (saveToParent())
            closeImmediately();
    }

    private boolean hasUnsavedChanges() {
        // Unsaved means edits not yet committed, or committed edits that drafts reports as
        // changed.
        return draftDirty || drafts.changed();
    }

    private void closeImmediately() {
        // Does nothing when no Minecraft instance is attached.
        if (minecraft != null)
            minecraft.setScreen(parent);
    }

    /**
     * Receives the base config, every round and the selected round index, where -1 means the
     * common scope.
     */
    @FunctionalInterface
    interface SaveHandler {
        void save(CobbleTrainerOptions.BattleConfig baseConfig, List<CobbleTrainerRound> rounds, int activeRound);
    }

    private Button addSettingButton(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private void drawWrapped(GuiGraphics context, Component text, int x, int y,
            int width, int maxLines, int color) {
        // Height is maxLines times 12, with at least one 12-pixel line.
        labelRegions.draw(context, font, text, x, y, width, Math.max(12, maxLines * 12), color);
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    private static Integer parseInteger(String value) {
        try {
            // Trims the text; null, blank, non-numeric or out-of-int-range input gives null, which
            // every caller treats as invalid.
            return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    private BattleRuleWorkspaceLayout layout() {
        return BattleRuleWorkspaceLayout.of(editorWidth(), editorHeight());
    }

    private static Component label(String key, Object... args) {
        // Every rule-editor label key shares the screen.cobble_npc.rule_editor. prefix.
        return tr("screen.cobble_npc.rule_editor." + key, args);
    }

    /**
     * Order sets the order of the rail buttons; key names the page's label and its ".description"
     * text.
     */
    private enum RulePage {
        BATTLE("battle"),
        ITEMS("items"),
        LEGENDARY("legendary"),
        LEADS("leads"),
        ENCOUNTER("encounter");

        final String key;

        RulePage(String key) {
            this.key = key;
        }
    }

    /**
     * Wrapped text queued during init(); a line shows at most 3 wrapped lines unless another limit
     * is given.
     */
    private record CopyLine(int x, int y, int width, Component text, int maxLines) {
        CopyLine(int x, int y, int width, Component text) {
            this(x, y, width, text, 3);
        }
    }

    private int flowLine(int x, int y, int w, Component text) {
        // Returns the y for the next block: wrapped line count times 12 plus a 10 gap, so 3 lines
        // from y 300 return 346.
        copy.add(new CopyLine(x, y, w, text, Integer.MAX_VALUE));
        return y + font.split(text, Math.max(1, w)).size() * 12 + 10;
    }

    private record SectionHeading(int x, int y, int width, Component text) {
    }
}
