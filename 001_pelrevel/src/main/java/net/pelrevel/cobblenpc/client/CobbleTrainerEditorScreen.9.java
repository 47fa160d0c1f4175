package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.EditorSettingRowLayout;
import net.pelrevel.cobblenpc.PartyGenerationProfile;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerPresentationConfig;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor screen for one trainer entity, keyed by entityId. It also receives the server's JSON load
 * and save results through ServerJsonClientReceiver.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
  private enum EditorCategory {
    POKEMON_PARTY("pokemon_party"), TRAINER("trainer");

    private final String key;
    EditorCategory(String key) { this.key = key; }
  }

  private enum TrainerSection {
    GENERAL("general"), ENCOUNTER("encounter"), FEEDBACK("feedback"), ROUNDS("rounds"),
    DIALOGUE("dialogue"), CONDITIONS("conditions"), REWARDS("rewards"), PRESENTATIONS("presentations");
    private final String key;
    TrainerSection(String key) { this.key = key; }
  }

  private enum DragKind {
    NONE, ROUND, PARTY, CONDITION, REWARD, MOVE
  }

  private record Layout(int categoryX, int categoryW, int partyX, int partyW, int stageX, int stageW, int inspectorX, int inspectorW) {}
  private record TrainerBox(int x, int y, int width, int height) {}
  private record DragRow(DragKind kind, int index, int x, int y, int width, int height) {}
  private record InlineLabel(int x, int y, int width, String key) {}
  private record SectionHeader(int x, int y, int width, String key) {}
  private record VerticalDivider(int x, int y, int height) {}

  private final int entityId;
  private final List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
  private final List<DragRow> dragRows = new ArrayList<>();
  private final List<InlineLabel> inlineLabels = new ArrayList<>();
  private final List<SectionHeader> sectionHeaders = new ArrayList<>();
  private final List<VerticalDivider> verticalDividers = new ArrayList<>();
  private final EditorHoverTextController roundHoverText = new EditorHoverTextController();
  private final List<Button> partySlotButtons = new ArrayList<>();
  private final CobblePokemonPreview preview = new CobblePokemonPreview();
  private CobbleTrainerData.PokemonSlot selfPokemon = CobbleTrainerData.PokemonSlot.defaults();
  private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
  private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
  private TrainerGeneralInventory generalInventory = TrainerGeneralInventory.empty();
  private final List<net.pelrevel.cobblenpc.CobbleTrainerRound> rounds = new ArrayList<>();

  private String format;
  private int selectedSlot;
  private int cachedAiSkill = 3;

  private String currentPath = "";
  private String currentJsonKind = "";
  private String loadJsonKind = "cobble_npc:trainer";
  private final TrainerPresentationPanel presentationPanel = new TrainerPresentationPanel();
  private String pendingPresentationPath = "";
  private int pendingPresentationRule = -1;
  private TrainerPresentationConfig.Rule pendingPresentationBinding;
  private String status = "";
  private boolean listRequested;
  private int partyActionsY;
  private int activeRoundIndex;
  private final DrmLabelList roundLabels = new DrmLabelList();
  private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
  private EditBox level;
  private EditBox appearanceScale;

  @Override
  public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
    // A failed presentation load is only reported if its path matches the pending request.
    // Clearing the pending path means a later reply for the same path is not reported again.
    if ("cobble_npc:battle_presentation".equals(kind) && !success
        && pendingPresentationPath.equals(path)) {
      pendingPresentationPath = "";
      status = tr("screen.cobble_npc.trainer.status.load_failed", message).getString();
      return;
    }
    if ("dialogue_set".equals(kind) && !success) {
      status = tr("screen.cobble_npc.trainer.dialogue.load_failed", path, message).getString();
      return;
    }
    // Results of any other kind are ignored. For profile kinds, only a failure is acted on here,
    // by setting the status line.
    if (!isProfileJsonKind(kind)) return;
    if (!success) {
      status = tr("screen.cobble_npc.trainer.status.load_failed", message).getString();
      return;
    }
  }

  @Override
  public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
    // Only profile saves update this screen. Other kinds are dropped before the status line is
    // touched.
    if (!isProfileJsonKind(kind)) return;
    status = success
        ? tr("screen.cobble_npc.trainer.status.saved", path).getString()
        : tr("screen.cobble_npc.trainer.status.save_failed", message).getString();
    if (success) {
      // A null path keeps the previous path, so a save result without a path does not lose the
      // current file.
      currentPath = path == null ? currentPath : path;
      currentJsonKind = kind;
      loadJsonKind = kind;
      listRequested = false;
    }
  }

  /**
   * Pokemon battles show a single self slot with no tool buttons. Trainer battles get wrapping
   * tool buttons plus one button per party slot.
   */
  private void addPartyButtons(Layout layout) {
    int x = layout.partyX() + 10;
    int width = layout.partyW() - 20;
    partyActionsY = editorHeight() - 24;
    if (isPokemonBattle()) {
      partySlotButtons.add(addButton(x, 92, width, selfPokemonText(), button -> {}));
      return;
    }
    int toolsX = layout.categoryX() + 10;
    // The tool row spans from the category column to the party column's right edge, with a 10px
    // margin on each side.
    int toolsWidth = layout.partyX() + layout.partyW() - 10 - toolsX;
    String[] keys = {
        "screen.cobble_npc.trainer.add",
        "screen.cobble_npc.trainer.remove",
        "screen.cobble_npc.trainer.generate_party",
        "screen.cobble_npc.trainer_items.open_compact",
        "screen.cobble_npc.general_inventory.open_compact"
    };
    Button.OnPress[] actions = {
        _b -> addSlot(), _b -> removeSlot(), _b -> openRandomPartyGenerator(),
        _b -> openTrainerItemsEditor(), _b -> openGeneralInventoryEditor()
    };
    int actionX = toolsX;
    int actionY = 0;
    int[] offsetsX = new int[keys.length];
    int[] offsetsY = new int[keys.length];
    int[] widths = new int[keys.length];
    // Wrap the tool buttons onto a new row when they would overflow the tools width.
    for (int i = 0; i < keys.length; i++) {
      widths[i] = DrmEditorUi.contentButtonWidth(toolsWidth, tr(keys[i]));
      // Wrap only when the button is not first on its row. A button wider than the tools width
      // then gets its own row instead of leaving an empty one.
      if (actionX > toolsX && actionX + widths[i] > toolsX + toolsWidth) {
        actionX = toolsX;
        // Rows are 26 apart: a 20px button plus a 6px gap.
        actionY += 26;
      }
      offsetsX[i] = actionX;
      offsetsY[i] = actionY;
      actionX += widths[i] + 6;
    }
    // Anchors the last row at editorHeight() - 52 and grows upward. For example, two rows give
    // actionY = 26, so the rows sit at h - 78 and h - 52.
    partyActionsY = editorHeight() - 52 - actionY;
    for (int i = 0; i < keys.length; i++) {
      Button action = addContentButton(offsetsX[i], partyActionsY + offsetsY[i], widths[i], tr(keys[i]), actions[i]);
      // Matched by position in keys. Reordering keys or actions changes which button obeys the
      // six-slot maximum and the one-slot minimum.
      action.active = switch (i) {
        case 0 -> party.size() < 6;
        case 1 -> party.size() > 1;
        default -> true;
      };
    }
    for (int i = 0; i < party.size(); i++) {
      int index = i;
      // Slots start at y = 92 and are 28 apart. The drag row uses the same rectangle as the 20px
      // button, so hit testing matches what is drawn.
      int y = 92 + i * 28;
      partySlotButtons.add(addButton(x, y, width, slotText(i), button -> selectSlot(index)));
      dragRows.add(new DragRow(DragKind.PARTY, i, x, y, width, 20));
    }
  }

  private EditBox addField(int x, int y, int width, int maxLength, Component hint) {
    // Width never drops below 24, even when the caller's width is smaller or negative.
    EditBox field = DrmEditorUi.textField(font, x, y, Math.max(24, width), 18, hint);
    field.setMaxLength(maxLength);
    field.setHint(hint);
    return addRenderableWidget(field);
  }

  private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.button(x, y, width, 20, label, action));
  }

  private Button addSettingButton(int x, int y, int width, Component description, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, description, action));
  }

  private Button addValueButton(int x, int y, int width, String labelKey, Component value, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.settingRow(x, y, width, tr(labelKey), value, action));
  }

  /**
   * Read-only path field with a 24px find button at the right edge. The field leaves 30px for it.
   * Hovering shows the full value.
   */
  private Button addAssetField(int x, int y, int width, String labelKey, String value, Button.OnPress action) {
    int labelWidth = EditorSettingRowLayout.of(x, width).controlOffset();
    EditBox field = inlineField(x, y, labelWidth, width - labelWidth - 30, 512, labelKey, value);
    field.setEditable(false);
    field.moveCursorToStart(false);
    DrmEditorUi.addHoverRegion(roundHoverText, field, () -> tr(labelKey), () -> Component.literal(value));
    return addRenderableWidget(EditorControlUi.findButton(x + width - 24, y,
        tr(labelKey), action));
  }

  private Button addContentButton(int x, int y, int width, Component label, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
  }

  private Button addToolbarButton(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, action));
  }

  private Button addSwitch(int x, int y, int width, Component label, BooleanSupplier value, Button.OnPress action) {
    return addRenderableWidget(DrmEditorUi.switchButton(x, y, width, label, value, action));
  }

  private void selectSlot(int index) {
    // Writes pending level edits to the old slot before the selection moves. init() then rebuilds
    // every widget from the new state.
    syncSelectedSlot();
    selectedSlot = clamp(index, 0, party.size() - 1);
    preview.clear();
    init();
  }

  private void addSlot() {
    // Edits are synced even when the add is refused.
    syncSelectedSlot();
    if (!isTrainerBattle() || party.size() >= 6) return;
    party.add(CobbleTrainerData.PokemonSlot.defaults());
    selectedSlot = party.size() - 1;
    preview.clear();
    init();
  }

  private void openRandomPartyGenerator() {
    syncSelectedSlot();
    // saveActiveRound always leaves at least one round, so the clamp and get below cannot fail on
    // an empty list.
    saveActiveRound();
    if (minecraft == null) return;
    int roundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    PartyGenerationProfile profile = rounds.get(roundIndex).partyGeneration();
    minecraft.setScreen(new RandomTrainerPartyScreen(this, List.copyOf(party), profile, (generated, savedProfile) -> {
      // A null or empty result keeps the current party. Results larger than six are cut to six.
      if (generated == null || generated.isEmpty()) return;
      party.clear();
      party.addAll(generated.stream().limit(6).toList());
      selectedSlot = 0;
      // The round list may have shrunk while the generator was open. In that case the profile is
      // not stored.
      if (roundIndex < rounds.size()) {
        rounds.set(roundIndex, rounds.get(roundIndex).withPartyGeneration(savedProfile));
      }
      // Writes the new party into the round at activeRoundIndex.
      saveActiveRound();
      preview.clear();
    }));
  }

  private void openBattleStrategyEditor() {
    syncSelectedSlot();
    saveActiveRound();
    if (minecraft == null || rounds.isEmpty()) return;
    int roundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    net.pelrevel.cobblenpc.CobbleTrainerRound round = rounds.get(roundIndex);
    // The callback keeps the format of the round captured here. It reloads the round so the fields
    // show the edited party and skill.
    minecraft.setScreen(new BattleStrategyEditorScreen(this, round.party(), round.aiSkill(), round.trainerBrain(), (updatedParty, updatedAiSkill, value) -> {
      if (roundIndex >= rounds.size()) return;
      net.pelrevel.cobblenpc.CobbleTrainerRound updated = rounds.get(roundIndex)
          .withBattle(round.format(), updatedAiSkill, updatedParty)
          .withTrainerBrain(value);
      rounds.set(roundIndex, updated);
      // Re-reads the edited round into the screen fields.
      loadActiveRound(roundIndex);
      preview.clear();
    }));
  }

  private void addPresentationWidgets(TrainerBox box) {
    presentationPanel.build(new TrainerPresentationPanel.Ui() {
      @Override public Button button(int x, int y, int width, int height, Component label, Runnable action) {
        return addRenderableWidget(DrmEditorUi.button(x, y, width, height, label, b -> action.run()));
      }
      @Override public void toggle(int x, int y, int width, Component label, BooleanSupplier value, Runnable action) {
        addRenderableWidget(DrmEditorUi.compactSwitchButton(x, y, width, label, value, b -> action.run()));
      }
      @Override public void choice(int x, int y, int width, Component label, String value, List<EditorChoiceMenu.Option> options,
          Consumer<String> change) {
        EditorChoiceMenu.Option selected = options.stream().filter(option -> option.id().equals(value)).findFirst()
            .orElse(options.getFirst());
        addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, 88, label, Component.literal(selected.label()),
            b -> EditorChoiceMenu.open(CobbleTrainerEditorScreen.this, font, options, value,
                editorWidth(), editorHeight(), renderScale(), change)));
      }
      @Override public void focus(DrmLabelList list, IntConsumer select) {
        list.bind(CobbleTrainerEditorScreen.this, widget -> CobbleTrainerEditorScreen.this.addRenderableWidget(widget),
            tr("screen.cobble_npc.mid_presentation.rules"), select);
      }
      @Override public void label(int x, int y, int width, String key) {
        inlineLabels.add(new InlineLabel(x, y, width, key));
      }
      @Override public void profile(int x, int y, int width, String value, Runnable select) {
        EditBox field = addField(x, y, width - 30, 512, tr("screen.cobble_npc.setting.presentation"));
        field.setValue(value);
        field.setEditable(false);
        addRenderableWidget(EditorControlUi.findButton(x + width - 24, y,
            tr("screen.cobble_npc.setting.presentation"),
            b -> openPicker(PickerMode.MID_PRESENTATION_PROFILE, x, y, -1)));
      }
      @Override public void heading(int x, int y, int width, String key) {
        sectionHeaders.add(new SectionHeader(x, y, width, key));
      }
      @Override public void divider(int x, int y, int height) {
        verticalDividers.add(new VerticalDivider(x, y, height));
      }
      @Override public void rebuild() { CobbleTrainerEditorScreen.this.init(); }
    }, trainerOptions.battlePresentations(), rounds.size(), box.x() + 18, box.y() + 84,
        box.width() - 36, box.height() - 102,
        value -> trainerOptions = trainerOptions.withBattlePresentations(value),
        () -> {}, () -> {
      syncTrainerFields();
      saveActiveRound();
      if (minecraft != null) minecraft.setScreen(new BattlePresentationEditorScreen(entityId, "create_during"));
    });
  }

  /**
   * Only "during" bindings record the selected rule and its config. Otherwise the rule stays -1
   * and the binding stays null.
   */
  private void requestPresentationBinding(String value, boolean during) {
    pendingPresentationPath = value;
    pendingPresentationRule = during ? presentationPanel.selected() : -1;
    pendingPresentationBinding = during ? presentationPanel.rule(trainerOptions.battlePresentations()) : null;
    DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:battle_presentation", value);
  }

  private BattleSoundEditorScreen.Draft battleSoundDraft() {
    // Holds the global sound plus one override per round, in round order.
    return new BattleSoundEditorScreen.Draft(
        trainerOptions.battleSound(),
        rounds.stream().map(net.pelrevel.cobblenpc.CobbleTrainerRound::battleSoundOverride).toList()
    );
  }

  private void applyBattleSounds(BattleSoundEditorScreen.Draft sounds) {
    trainerOptions = trainerOptions.withBattleSound(sounds.global());
    // Only the indices present in both lists are applied. Extra draft entries or extra rounds are
    // left as they are.
    for (int i = 0; i < Math.min(rounds.size(), sounds.rounds().size()); i++) {
      rounds.set(i, rounds.get(i).withBattleSoundOverride(sounds.rounds().get(i)));
    }
  }

  int soundFormOffsetX() {
    // Places the form 10px left of the box's x (12 - 22).
    return trainerBox().x() + 12 - 22;
  }

  /**
   * Rebuilds this screen's navigation for use by the sound editor. Each button's action goes
   * through leave so the sound editor can run its own exit step first.
   */
  void addSoundNavigation(Consumer<Button> register, Consumer<Runnable> leave) {
    Layout layout = layout();
    TrainerBox box = trainerBox();
    for (EditorCategory category : EditorCategory.values()) {
      int y = category == EditorCategory.POKEMON_PARTY ? 92 : 120;
      register.accept(DrmEditorUi.selectionButton(layout.categoryX() + 10, y, layout.categoryW() - 20, 20,
          category == EditorCategory.TRAINER
              ? tr("screen.cobble_npc.trainer.category.selected",
              tr("screen.cobble_npc.trainer.category." + category.key))
              : tr("screen.cobble_npc.trainer.category." + category.key),
          () -> category == EditorCategory.TRAINER,
          button -> leave.accept(() -> switchEditorCategory(category))));
    }
    // One extra tab after the trainer sections for the battle sound editor.
    int count = TrainerSection.values().length + 1;
    // Indexed by section ordinal, with the sound tab at count - 1. The array must hold at least
    // count entries.
    int[] tabWidths = trainerTabWidths(box);
    int x = box.x() + 12;
    for (TrainerSection section : TrainerSection.values()) {
      Component label = tr("screen.cobble_npc.trainer.category.section." + section.key);
      int w = tabWidths[section.ordinal()];
      // Section tabs always draw as unselected. Only the sound tab below draws as selected, and
      // pressing it does nothing.
      register.accept(DrmEditorUi.selectionButton(x, box.y() + 38, w, 20, label, () -> false,
          button -> leave.accept(() -> switchTrainerSection(section))));
      x += w + 6;
    }
    register.accept(DrmEditorUi.selectionButton(x, box.y() + 38, tabWidths[count - 1], 20,
        tr("screen.cobble_npc.battle_sound.open"), () -> true, button -> {}));
  }

  void renderSoundNavigation(GuiGraphics context) {
    Layout layout = layout();
    TrainerBox box = trainerBox();
    DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.title"),
        layout.categoryX() + 10, 74, -7488513);
    DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.trainer.category.trainer"),
        box.x() + 12, 74, -5767312);
    DrmEditorUi.verticalDivider(context, box.x() - 6, 64, editorHeight() - 100);
  }

  private void openBattleSoundEditor() {
    // Slot and trainer fields are synced before saveActiveRound so the round stores the latest
    // input.
    syncSelectedSlot();
    syncTrainerFields();
    saveActiveRound();
    if (minecraft == null) return;
    minecraft.setScreen(new BattleSoundEditorScreen(this, battleSoundDraft(), -1, this::applyBattleSounds));
  }

  private void openTrainerItemsEditor() {
    syncSelectedSlot();
    saveActiveRound();
    if (minecraft == null || rounds.isEmpty()) return;
    int roundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    net.pelrevel.cobblenpc.CobbleTrainerRound round = rounds.get(roundIndex);
    minecraft.setScreen(new TrainerItemsEditorScreen(this, round.trainerItems(), round.trainerBrain(), (items, brain) -> {
      if (roundIndex >= rounds.size()) return;
      rounds.set(roundIndex, rounds.get(roundIndex).withTrainerItems(items).withTrainerBrain(brain));
      loadActiveRound(roundIndex);
      preview.clear();
    }));
  }

  private void openGeneralInventoryEditor() {
    syncTrainerFields();
    saveActiveRound();
    if (minecraft == null) return;
    // The general inventory belongs to the screen, not to a round. Its callback replaces it as a
    // whole.
    minecraft.setScreen(new TrainerGeneralInventoryScreen(this, generalInventory, value -> generalInventory = value));
  }

  private void removeSlot() {
    syncSelectedSlot();
    // At least one slot always remains. The selection then moves to the new last slot if needed:
    // removing index 2 of 3 selects index 1.
    if (!isTrainerBattle() || party.size() <= 1) return;
    party.remove(selectedSlot);
    selectedSlot = Math.min(selectedSlot, party.size() - 1);
    preview.clear();
    init();
  }

  private void syncSelectedSlot() {
    if (isPokemonBattle()) {
      syncLevel();
      syncAppearance();
      return;
    }
    if (party.isEmpty()) return;
    syncLevel();
    currentName();
  }

  private void syncLevel() {
    // Reads as level == null || (party.isEmpty() && !isPokemonBattle()). Pokemon battles pass even
    // with an empty party.
    if (level == null || party.isEmpty() && !isPokemonBattle()) return;
    CobbleTrainerData.PokemonSlot slot = selectedPokemon();
    // Text that does not parse keeps the slot's level. Values are clamped to 1..100, so "150"
    // becomes 100.
    int nextLevel = clamp(parseInt(level.getValue(), slot.level()), 1, 100);
    // Unchanged values skip the replace and the preview reset.
    if (nextLevel == slot.level()) return;
    replaceSelected(CobblePokemonSlotEditorModel.withLevel(slot, nextLevel));
    refreshPartyLevelLabels();
    preview.clear();
  }

  private void refreshPartyLevelLabels() {
    if (partySlotButtons.isEmpty()) return;
    if (isPokemonBattle()) {
      partySlotButtons.getFirst().setMessage(selfPokemonText());
      return;
    }
    int count = Math.min(party.size(), partySlotButtons.size());
    for (int i = 0; i < count; i++) partySlotButtons.get(i).setMessage(slotText(i));
  }

  private void syncAppearance() {
    if (!isPokemonBattle()) return;
    // Only the scale comes from the field. A value that does not parse keeps the current scale,
    // and the other appearance values are copied as they are.
    float scale = appearanceScale == null ? appearance.scale()
        : parseFloat(appearanceScale.getValue(), appearance.scale());
    appearance = new CobbleTrainerData.Appearance(appearance.enabled(), scale,
        appearance.pose(), appearance.animation(), appearance.shining());
  }

  /**
   * Always leaves at least one round, seeded for the current battle mode, then writes the screen's
   * state into the active round.
   */
  private void saveActiveRound() {
    if (rounds.isEmpty()) {
      rounds.add(isPokemonBattle()
          ? CobbleTrainerRound.forPokemon(selfPokemon, appearance, CobbleTrainerRound.RewardGroup.defaults())
          : CobbleTrainerRound.defaults());
    }
    activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
    CobbleTrainerRound current = rounds.get(activeRoundIndex);
    rounds.set(activeRoundIndex, isPokemonBattle()
        ? current.withPokemonPayload(selfPokemon, appearance)
        : current.withBattle(format, cachedAiSkill, List.copyOf(party)));
    // Both label lists get the old and the new round, so they can swap the entry in place.
    roundLabels.replaceChecked(current, rounds.get(activeRoundIndex));
    dialogueRoundLabels.replaceChecked(current, rounds.get(activeRoundIndex));
  }

}
