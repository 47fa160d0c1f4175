package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.TrainerAfterActionItems;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for a trainer's rounds. It keeps the round list and the active round index, and it
 * rebuilds label lists and drag targets from them. Popups, pickers and flyouts block normal list
 * input while they are open.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
	/**
	 * Keyed by the reward itself. A template that fails to build is stored as an empty stack, so
	 * it is not retried and the row keeps showing the raw key.
	 */
	private final Map<CobbleTrainerRound.Reward, ItemStack> rewardItemPreviews = new HashMap<>();
	private final List<RoundSelectorButton> roundSelectorButtons = new ArrayList<>();
	private final List<DragRow> dragRows = new ArrayList<>();
	private final CobblePokemonPreview preview = new CobblePokemonPreview();
	private final PokemonPreviewOrbit previewOrbit = new PokemonPreviewOrbit();
	private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();
	private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
	private final List<CobbleTrainerRound> rounds = new ArrayList<>();
	private String status = "";
	private boolean loadOpen;
	private boolean saveAsOpen;
	private boolean statsEditorOpen;
	private boolean dialoguePickerOpen;
	private TrainerSection trainerSection = TrainerSection.GENERAL;
	private int activeRoundIndex;
	private int selectedConditionIndex;
	private int selectedRewardIndex;
	private RuleListViewport conditionViewport = RuleListViewport.EMPTY;
	private RuleListViewport rewardViewport = RuleListViewport.EMPTY;
	private final DrmLabelRegions labelRegions = new DrmLabelRegions();
	private final DrmLabelList roundLabels = new DrmLabelList();
	private final DrmLabelList conditionLabels = new DrmLabelList();
	private final DrmLabelList rewardLabels = new DrmLabelList();
	private final DrmLabelList dialogueRoundLabels = new DrmLabelList();
	private final DrmLabelList jsonLabels = new DrmLabelList();
	private final DrmLabelList dialogueLabels = new DrmLabelList();
	private final DrmLabelList pickerLabels = new DrmLabelList();
	private int roundLabelsY;
	private DragKind dragKind = DragKind.NONE;
	/**
	 * -1 means there is no drop target.
	 */
	private int dragDropIndex = -1;
	private PickerMode pickerMode = PickerMode.NONE;
	private final DrmConfirmationFlyout confirmation = new DrmConfirmationFlyout();
	private int pickerJsonSelection;
	private final CobbleCatalogFolder trainerFiles = new CobbleCatalogFolder();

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

	private enum DragKind {
		NONE,
		ROUND,
		PARTY,
		CONDITION,
		REWARD,
		MOVE
	}

	private record Layout(int categoryX, int categoryW, int partyX, int partyW, int stageX, int stageW, int inspectorX,
			int inspectorW) {}

	private record PickerBox(int x, int y, int width, int height) {}

	private record TrainerBox(int x, int y, int width, int height) {}

	private record RoundSelectorLayout(int x, int y, int width, int height, int summaryWidth) {}

	private record RoundSelectorButton(int index, int x, int y, int width, int height) {}

	private record RuleRow(boolean condition, int index, int x, int y, int width, int height) {}

	/**
	 * EMPTY has zero size and no visible rows until a layout is computed.
	 */
	private record RuleListViewport(int x, int y, int width, int height, int visibleRows) {
		private static final RuleListViewport EMPTY = new RuleListViewport(0, 0, 0, 0, 0);
	}

	private record DragRow(DragKind kind, int index, int x, int y, int width, int height) {}

	// Label lists only take input while no popup, picker or flyout covers them.
	private boolean normalLabelInput() {
		return !confirmation.isOpen() && !statsEditorOpen && !dialoguePickerOpen && !markerColorPicker.isOpen()
				&& pickerMode == PickerMode.NONE && !loadOpen && !saveAsOpen;
	}

	private void selectDialogueRound(int index) {
		// The round must be loaded before init(), so the rebuilt fields show the newly selected
		// round.
		activeRoundIndex = clamp(index, 0, rounds.size() - 1);
		loadActiveRound(activeRoundIndex);
		init();
	}

	private Component roundSummary(CobbleTrainerRound round) {
		return tr("text.cobble_npc.trainer_round_summary",
				tr("screen.cobble_npc.battle_strategy.ai_tier." + round.trainerBrain().tuning().difficultyTier()),
				round.party().size(),
				tr("screen.cobble_npc.trainer.dialogue.round_badge", round.dialogue().mapped() ? "\u2713" : "\u2014"));
	}

	private void configureRoundLabels(TrainerBox box) {
		// The first callback copies pending field text into the active round before the list
		// changes. The second replaces every round, then re-clamps the active index because the
		// list may have shrunk, then reloads that round before rebuilding the widgets.
		roundLabels.editing("cobble.rounds", rounds, () -> {
			syncTrainerFields();
			saveActiveRound();
		}, values -> {
			rounds.clear();
			rounds.addAll(values);
			activeRoundIndex = clamp(activeRoundIndex, 0, rounds.size() - 1);
			loadActiveRound(activeRoundIndex);
			init();
		}, 16);
		ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
		for (int i = 0; i < rounds.size(); i++) {
			CobbleTrainerRound round = rounds.get(i);
			// Java evaluates i + 1 before joining the string, so index 2 gives the prefix "3  "
			// and not "21  ". Labels are one-based while every index stays zero-based.
			entries.add(new DrmLabelList.Entry(Component.literal(i + 1 + "  ")
					.append(formatLabel(round.effectiveBattleConfig(trainerOptions.battleConfig()).rules()
					.effectiveFormat(round.format()))), roundSummary(round), ItemStack.EMPTY, true));
		}
		roundLabels.editChecks(rounds, () -> {
			syncTrainerFields();
			init();
		});
		roundLabels.entries(entries);
		// The list is a third of the inner width, clamped to 250..320. For example, a box 900 wide
		// gives 288 and a box 600 wide gives 250. The height is at least 36 even when the box is
		// short.
		roundLabels.bounds(font, box.x() + 18, roundLabelsY, Math.min(320, Math.max(250, (box.width() - 36) / 3)),
				Math.max(36, box.y() + box.height() - 24 - roundLabelsY));
		roundLabels.showSelection(activeRoundIndex);
		syncDragLabels(roundLabels, DragKind.ROUND);
	}

	// Replaces the drag targets of one kind with the rows the list currently shows.
	private void syncDragLabels(DrmLabelList labels, DragKind kind) {
		// Only rows of this kind are replaced, so drag targets from the other lists stay valid.
		// Rows scrolled out of view get no drag target.
		dragRows.removeIf(existing -> existing.kind() == kind);
		for (DrmLabelList.VisibleRow row : labels.visibleRows()) {
			dragRows.add(new DragRow(kind, row.index(), row.x(), row.y(), row.width(), row.height()));
		}
	}

	private void configureRuleLabels(boolean condition) {
		if (condition) {
			conditionLabels.editing("cobble.conditions", advancedRound().conditions().list(), this::syncTrainerFields,
					values -> {
				CobbleTrainerRound round = advancedRound();
				replaceAdvancedRound(round.withConditions(new CobbleTrainerRound.ConditionGroup(round.conditions().mode(),
						values)));
				init();
			}, 32);
		} else {
			rewardLabels.editing("cobble.after_actions", advancedRound().rewards().list(), this::syncTrainerFields,
					values -> {
				CobbleTrainerRound round = advancedRound();
				CobbleTrainerRound.RewardGroup group = new CobbleTrainerRound.RewardGroup(round.rewards().mode(),
						round.rewards().grantPolicy(), values);
				// A reward list with more than one dialogue action is rejected. Only the status
				// text is set and the round keeps its previous rewards, so the init() that follows
				// redraws the old list.
				if (CobbleTrainerRuleSchema.hasMultipleDialogues(group)) {
					status = tr("message.cobble_npc.after_actions.one_dialogue").getString();
					init();
					return;
				}
				replaceAdvancedRound(round.withRewards(group));
				init();
			}, 32);
		}
		ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
		int count = condition ? advancedRound().conditions().list().size() : advancedRound().rewards().list().size();
		for (int i = 0; i < count; i++) {
			String first;
			String second;
			if (condition) {
				CobbleTrainerRound.Condition value = (CobbleTrainerRound.Condition) advancedRound().conditions().list()
						.get(i);
				first = i + 1 + "  " + ruleTypeLabel(value.type()).getString();
				second = ruleOpLabel(value.op()).getString() + "  " + displayValue(value.key());
			} else {
				CobbleTrainerRound.Reward value = (CobbleTrainerRound.Reward) advancedRound().rewards().list().get(i);
				first = i + 1 + "  " + ruleTypeLabel(value.type()).getString();
				second = afterActionWhenLabel(value.when()).getString();
				// A blank key adds nothing, so the row shows only its timing label.
				if (!value.key().isBlank()) {
					second = second + "  " + afterActionKeyLabel(value);
				}
			}
			entries.add(new DrmLabelList.Entry(Component.literal(first), Component.literal(second), ItemStack.EMPTY,
					true));
		}
		DrmLabelList labels = condition ? conditionLabels : rewardLabels;
		RuleListViewport viewport = condition ? conditionViewport : rewardViewport;
		labels.editChecks(condition ? advancedRound().conditions().list() : advancedRound().rewards().list(), () -> {
			syncTrainerFields();
			init();
		});
		labels.entries(entries);
		labels.bounds(font, viewport.x(), viewport.y(), viewport.width(), viewport.height());
		labels.showSelection(condition ? selectedConditionIndex : selectedRewardIndex);
		syncDragLabels(labels, condition ? DragKind.CONDITION : DragKind.REWARD);
	}

	private void configureDialogueRoundLabels(TrainerBox box) {
		ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
		for (int i = 0; i < rounds.size(); i++) {
			String set = rounds.get(i).dialogue().beforeBattleSet();
			entries.add(new DrmLabelList.Entry(tr("screen.cobble_npc.trainer.dialogue.round_label", i + 1),
					set.isBlank() ? tr("screen.cobble_npc.trainer.dialogue.unmapped")
					: Component.literal("dialogue_sets/" + set), ItemStack.EMPTY, true));
		}
		dialogueRoundLabels.editChecks(rounds, () -> {
			syncTrainerFields();
			init();
		});
		dialogueRoundLabels.entries(entries);
		int width = box.width() - 36;
		int listW = Math.min(320, Math.max(250, width / 3));
		// The height is kept at least 1, even when the box is shorter than the heading area.
		dialogueRoundLabels.bounds(font, box.x() + 18, box.y() + 104, listW, Math.max(1, box.height() - 126));
		dialogueRoundLabels.showSelection(activeRoundIndex);
	}

	private void configureJsonLabels(boolean dialogue) {
		EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
		DrmLabelList labels = dialogue ? dialogueLabels : jsonLabels;
		List<String> entries = dialogue ? filteredDialogueEntries() : filteredEntries();
		// Only the trainer file list marks entries ending in "/" as folders. The dialogue list
		// gets no icons.
		labels.fileIcons(dialogue ? null : index -> entries.get(index).endsWith("/"));
		labels.entries(entries.stream()
				.map(value -> DrmLabelList.Entry.text(dialogue ? "dialogue_sets/" + value
				: trainerFiles.label(value, trainerRoot()))).toList());
		// The trainer file list leaves room for the folder row above it.
		int shift = dialogue ? 0 : 24;
		labels.bounds(font, layout.listX(), layout.listY() + shift, layout.listWidth(), layout.listHeight() - shift);
	}

	private void configurePickerLabels() {
		PickerBox box = pickerBox();
		List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
		pickerLabels.fileIcons(presentationJsonPicker() ? (index -> entries.get(index).value().endsWith("/")) : null);
		pickerLabels.entries(entries.stream()
				.map(value -> new DrmLabelList.Entry(Component.literal(value.label()),
				Component.literal(value.detail()), value.icon(), true)).toList());
		if (presentationJsonPicker()) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			pickerLabels.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		} else {
			pickerLabels.bounds(font, box.x() + 14, pickerListY(box), box.width() - 28, pickerListHeight(box));
		}
	}

	private void drawRoundRows(GuiGraphics context) {
		// The list is reconfigured on every draw, so entries, bounds and drag rows follow any
		// change to the rounds or to the scroll position.
		configureRoundLabels(trainerBox());
		// Off-screen mouse position so no row is drawn hovered.
		roundLabels.draw(context, font, activeRoundIndex, -10000, -10000);
	}

	private void drawDragMarker(GuiGraphics context) {
		// The marker needs both an active drag and a drop index. If the target row is not
		// currently visible, nothing is drawn.
		if (dragKind != DragKind.NONE && dragDropIndex >= 0) {
			for (DragRow row : dragRows) {
				if (row.kind() == dragKind && row.index() == dragDropIndex) {
					// This is a 3-pixel strip from y-2 to y+1, drawn across the top edge of the
					// drop row.
					context.fill(row.x(), row.y() - 2, row.x() + row.width(), row.y() + 1, -5767312);
					return;
				}
			}
			return;
		}
	}

	private void drawAdvancedLabel(GuiGraphics context, EditBox field, String key) {
		if (field != null) {
			DrmEditorUi.drawText(context, font, tr(key), field.getX(), field.getY() - 13, -4668720);
		}
	}

	private void drawRuleHelp(GuiGraphics context, TrainerBox box, boolean condition) {
		String prefix = condition ? "condition" : "reward";
		int width = box.width() - 36;
		drawWrapped(context, tr("screen.cobble_npc.trainer.advanced." + prefix + "_types"), box.x() + 18, box.y() + 356,
				width, 2, -5326907);
		drawWrapped(context, tr("screen.cobble_npc.trainer.advanced." + prefix + "_help"), box.x() + 18, box.y() + 390,
				width, 3, -5326907);
	}

	private void drawRuleRows(GuiGraphics context, List<RuleRow> rows, RuleListViewport viewport) {
		// The section decides whether conditions or rewards are drawn. The list is configured
		// again before the draw so its entries match the round.
		boolean condition = trainerSection == TrainerSection.CONDITIONS;
		configureRuleLabels(condition);
		(condition ? conditionLabels : rewardLabels)
				.draw(context, font, condition ? selectedConditionIndex : selectedRewardIndex, -10000, -10000);
	}

	// Shows the item name for item rewards where the template can be built, else the raw key.
	private String afterActionKeyLabel(CobbleTrainerRound.Reward value) {
		// Objective rewards with a value show both parts, as "key / value".
		if ("drm_complete_objective".equals(value.type()) && !value.value().isBlank()) {
			return displayValue(value.key()) + " / " + displayValue(value.value());
		}
		// Building an item template needs a client level for registry access. Without one, the raw
		// key is shown.
		if (value.hasItemComponents() && minecraft != null && minecraft.level != null) {
			ItemStack item = rewardItemPreviews.computeIfAbsent(value, reward -> {
				try {
					return TrainerAfterActionItems.template(reward, minecraft.level.registryAccess());
				} catch (RuntimeException exception) {
					return ItemStack.EMPTY;
				}
			});
			return item.isEmpty() ? displayValue(value.key()) : item.getHoverName().getString();
		}
		return displayValue(value.key());
	}

	private void drawRuleHeadings(GuiGraphics context, TrainerBox box, boolean condition) {
		int x = box.x() + 18;
		int width = box.width() - 36;
		// The condition column is clamped to 180..250 and the reward column to 190..280. For an
		// inner width of 600, both come out at 200. The second heading starts 16 past the list.
		int listW = condition ? Math.min(250, Math.max(180, width / 3)) : Math.min(280, Math.max(190, width / 3));
		int y = box.y() + 130;
		DrmEditorUi.drawText(context, font,
				tr(condition ? "screen.cobble_npc.trainer.advanced.condition_list"
				: "screen.cobble_npc.trainer.advanced.reward_list"), x, y, -7488513);
		DrmEditorUi.drawText(context, font,
				tr(condition ? "screen.cobble_npc.trainer.advanced.selected_condition"
				: "screen.cobble_npc.trainer.advanced.selected_reward"), x + listW + 16, y, -7488513);
	}

	private void drawEmptyRuleMessage(GuiGraphics context, RuleListViewport viewport, boolean condition) {
		boolean empty = condition ? advancedRound().conditions().list().isEmpty()
				: advancedRound().rewards().list().isEmpty();
		// The message is skipped for a zero-height viewport such as EMPTY. The round number is
		// one-based.
		if (empty && viewport.height() > 0) {
			DrmEditorUi.drawText(context, font,
					tr(condition ? "screen.cobble_npc.trainer.advanced.no_conditions"
					: "screen.cobble_npc.trainer.advanced.no_rewards", activeRoundIndex + 1),
					viewport.x() + 8, viewport.y() + 30, -5326907);
		}
	}

	private void drawRoundSelectorBar(GuiGraphics context, TrainerBox box) {
		RoundSelectorLayout selector = roundSelectorLayout(box);
		DrmEditorUi.horizontalDivider(context, selector.x(), selector.y(), selector.width());
		DrmEditorUi.horizontalDivider(context, selector.x(), selector.y() + selector.height(), selector.width());
		CobbleTrainerRound round = advancedRound();
		labelRegions.draw(context, font,
				tr("screen.cobble_npc.trainer.round_status.editing", activeRoundIndex + 1, rounds.size()),
				selector.x() + 8, selector.y() + 2, selector.summaryWidth() - 14, 24, -4668720);
		labelRegions.draw(context, font,
				tr("screen.cobble_npc.trainer.round_status.details", round.conditions().list().size(),
				round.rewards().list().size(),
				tr(round.dialogue().mapped() ? "screen.cobble_npc.trainer.round_status.dialogue.set"
				: "screen.cobble_npc.trainer.round_status.dialogue.unset")), selector.x() + selector.summaryWidth(),
				selector.y() + 2, selector.width() - selector.summaryWidth() - 18, 24, -7488513);
	}

	private void drawRoundSelectorSelection(GuiGraphics context) {
		for (RoundSelectorButton button : roundSelectorButtons) {
			// Only the active round's button gets the outline, drawn 1 pixel outside its bounds.
			if (button.index() != activeRoundIndex) {
				continue;
			}
			context.renderOutline(button.x() - 1, button.y() - 1, button.width() + 2, button.height() + 2, -5767312);
			return;
		}
	}

	// Draws centred wrapped lines and returns the height used, at least one line.
	private int drawPreviewCaption(GuiGraphics context, Font font, Component text, int x, int y, int w, int color) {
		int top = y;
		// A width below 1 is raised to 1 before splitting. Each line advances 10 pixels, and empty
		// text still reserves one line. For example, three wrapped lines return 30.
		for (FormattedCharSequence line : font.split(text, Math.max(1, w))) {
			DrmEditorUi.drawText(context, font, line, x + (w - font.width(line)) / 2, y, color);
			y += 10;
		}
		return Math.max(10, y - top);
	}

	private void drawPokemonPreview(GuiGraphics context, Layout layout) {
		int left = layout.stageX() + 12;
		int top = 92;
		int right = layout.stageX() + layout.stageW() - 12;
		int bottom = editorHeight() - 72;
		DrmEditorUi.previewPanel(context, left, top, right - left, bottom - top, -1156573665);
		CobbleTrainerData.PokemonSlot slot = selectedPokemon();
		// A species missing from the index falls back to its shortened id.
		CobbleTrainerIndex.SpeciesEntry entry = CobbleTrainerIndex.get().species(slot.species());
		String name = entry == null ? shortSpecies(slot.species()) : entry.display();
		Component caption = tr("text.cobble_npc.pokemon_level", name, slot.level());
		Component rotate = tr("screen.cobble_npc.trainer.preview.rotate");
		int captionHeight = DrmLabelFlow.height(font, caption, right - left - 20)
				+ DrmLabelFlow.height(font, rotate, right - left - 20) + 8;
		// The captions are anchored to the panel bottom but never start less than 24 below its
		// top, so a tall caption overlaps the model instead of the header.
		int captionY = Math.max(top + 24, bottom - captionHeight);
		// The model area stops 4 pixels above the captions. When render reports failure, a centred
		// notice is drawn in its place.
		if (!preview.render(context, left + 8, top + 8, right - 8, captionY - 4, slot, 100, previewOrbit.yaw(),
				previewOrbit.pitch())) {
			DrmEditorUi.drawCenteredText(context, font, tr("screen.cobble_npc.trainer.preview.unavailable"),
					(left + right) / 2, (top + bottom) / 2, -5326907);
		}
		// The hint starts 4 pixels below however many lines the caption used.
		int next = captionY + drawPreviewCaption(context, font, caption, left + 10, captionY, right - left - 20, -1) + 4;
		drawPreviewCaption(context, font, rotate, left + 10, next, right - left - 20, -5326907);
	}

	private void drawPicker(GuiGraphics context, int mouseX, int mouseY) {
		if (presentationJsonPicker()) {
			drawPresentationPicker(context, mouseX, mouseY);
			return;
		}
		PickerBox box = pickerBox();
		EditorFlyoutUi.drawPanel(context, box.x(), box.y(), box.width(), box.height());
		labelRegions.draw(context, font, pickerTitle(), box.x() + 16, box.y() + 10, box.width() - 32, 14, -5767312);
		labelRegions.draw(context, font,
				tr("screen.cobble_npc.trainer.picker.current", displayValue(pickerCurrentValue())), box.x() + 16,
				box.y() + 27, box.width() - 32, 16, -7488513);
		configurePickerLabels();
		updatePickerPageButtons();
		// The selection stays -1 when no entry matches the current value, and the first match
		// wins.
		int selected = -1;
		List<CobbleTrainerIndex.PickerEntry> entries = pickerEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (pickerSelected(entries.get(i).value())) {
				selected = i;
				break;
			}
		}
		pickerLabels.draw(context, font, selected, mouseX, mouseY);
	}

	private void drawPresentationPicker(GuiGraphics context, int mouseX, int mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
		EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
		DrmLabelFlow.draw(context, font, pickerTitle(), layout.titleX(), layout.titleY(), layout.width() - 40, -5767312);
		configurePickerLabels();
		// This keeps the selection on the last entry after the list shrinks, and at 0 when it is
		// empty.
		pickerJsonSelection = clamp(pickerJsonSelection, 0, Math.max(0, pickerEntries().size() - 1));
		pickerLabels.draw(context, font, pickerJsonSelection, mouseX, mouseY);
		if (pickerEntries().isEmpty()) {
			DrmLabelFlow.draw(context, font, tr("screen.cobble_npc.trainer.picker.empty"), layout.listX(),
					layout.listY() + 8, layout.listWidth(), -4668720);
		}
	}
}
