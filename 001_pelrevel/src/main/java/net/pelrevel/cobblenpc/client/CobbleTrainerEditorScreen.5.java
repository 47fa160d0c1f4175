package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerDialogueMappings;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.CobbleTrainerRound;
import net.pelrevel.cobblenpc.CobbleTrainerRuleSchema;
import net.pelrevel.cobblenpc.EditorSettingRowLayout;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
	private final boolean trainerOnly;
	private final List<DragRow> dragRows = new ArrayList<>();
	private final List<InlineLabel> inlineLabels = new ArrayList<>();
	private final List<VerticalDivider> verticalDividers = new ArrayList<>();
	private final CobblePokemonPreview preview = new CobblePokemonPreview();
	private final TrainerColorPicker markerColorPicker = new TrainerColorPicker();
	private final Button[] moveButtons = new Button[4];
	private CobbleTrainerData.Appearance appearance = CobbleTrainerData.Appearance.defaults();
	private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();
	private boolean enabled;

	private enum InspectorTab {
		BASIC("basic"), STATS("stats"), MOVES("moves"), APPEARANCE("appearance");

		final String key;

		InspectorTab(String key) {
			this.key = key;
		}
	}

	private InspectorTab inspectorTab = InspectorTab.BASIC;
	private final DrmLabelDocument inspectorDetails = new DrmLabelDocument();
	private boolean editingRoundParty;
	private int selectedRewardIndex;
	private RuleListViewport rewardViewport = RuleListViewport.EMPTY;
	private final DrmLabelRegions labelRegions = new DrmLabelRegions();
	private final DrmLabelList rewardLabels = new DrmLabelList();
	private EditBox level;
	private EditBox appearanceScale;
	private Button appearancePoseButton;
	private Button appearanceAnimationButton;
	private Button enabledButton;
	private Button battleTypeButton;
	private Button shinyButton;
	private Button speciesButton;
	private Button formButton;
	private Button aspectsButton;
	private Button genderButton;
	private Button natureButton;
	private Button abilityButton;
	private Button pokeballButton;
	private Button heldItemButton;
	private Button battleMechanicsButton;
	private Button appearanceEnabledButton;
	private Button shiningButton;
	private Button statsButton;
	private EditBox detectionMarkerColor;
	private Button rewardTypeButton;
	private Button rewardWhenButton;
	private Button rewardOpButton;
	private EditBox rewardKey;
	private EditBox rewardValue;
	private EditBox rewardChance;

	private enum DragKind { NONE, ROUND, PARTY, CONDITION, REWARD, MOVE }

	private record Layout(int categoryX, int categoryW, int partyX, int partyW,
			int stageX, int stageW, int inspectorX, int inspectorW) {}

	private record TrainerBox(int x, int y, int width, int height) {}

	private record DragRow(DragKind kind, int index, int x, int y, int width, int height) {}

	private record InlineLabel(int x, int y, int width, String key) {}

	private record VerticalDivider(int x, int y, int height) {}

	private void addRewardWidgets(TrainerBox box) {
		CobbleTrainerRound round = advancedRound();
		List<CobbleTrainerRound.Reward> values = round.rewards().list();
		// Keeps the selection inside the current list; an empty list clamps to 0.
		selectedRewardIndex = clamp(selectedRewardIndex, 0, Math.max(0, values.size() - 1));
		int x = box.x() + 18;
		int y = box.y() + 146;
		int width = box.width() - 36;
		// The list takes a third of the width, held between 190 and 280, for example width 900
		// gives 280 and width 480 gives 190.
		int listW = Math.min(280, Math.max(190, width / 3));
		int editorX = x + listW + 16;
		int editorW = Math.min(400, width - listW - 16);
		addCompactChoiceButton(x, y, 210, "screen.cobble_npc.setting.action_mode",
				rewardModeLabel(round.rewards().mode()), button -> openPicker(PickerMode.REWARD_MODE, x, y, -1));
		addCompactChoiceButton(editorX, y, Math.min(300, editorW), "screen.cobble_npc.setting.action_policy",
				rewardPolicyLabel(round.rewards().grantPolicy()), button -> openPicker(PickerMode.REWARD_POLICY, editorX, y, -1));
		addButton(x, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.add_rule"), button -> addRule(false));
		Button remove = addButton(x + 72, y + 28, 64, tr("screen.cobble_npc.trainer.advanced.remove_rule"),
				button -> removeRule(false));
		remove.active = rewardLabels.anyChecked();
		verticalDividers.add(new VerticalDivider(editorX - 8, y + 34, box.y() + box.height() - y - 58));
		rewardViewport = ruleListViewport(box, x, y + 58, listW);
		configureRuleLabels(false);
		rewardLabels.bind(this, child -> addRenderableWidget(child),
				tr("screen.cobble_npc.trainer.advanced.reward_list"), index -> activateDragRow(DragKind.REWARD, index, null));
		// The reward list is bound before this return, so an empty list still shows and accepts
		// adds; the detail editor is built only when a reward exists.
		if (values.isEmpty()) return;
		CobbleTrainerRound.Reward value = values.isEmpty()
				? new CobbleTrainerRound.Reward("item", "give", "", "1", 1.0F) : values.get(selectedRewardIndex);
		String type = CobbleTrainerRuleSchema.normalizeRewardType(value.type());
		String op = CobbleTrainerRuleSchema.validRewardOp(type, value.op());
		int detailY = y + 32;
		int half = Math.min(300, editorW);
		rewardTypeButton = addCompactChoiceButton(editorX, detailY, half, "screen.cobble_npc.setting.rule_type",
				ruleTypeLabel(type), button -> openPicker(PickerMode.REWARD_TYPE, editorX, detailY, -1));
		rewardWhenButton = addCompactChoiceButton(editorX, detailY + 28, half, "screen.cobble_npc.setting.action_when",
				afterActionWhenLabel(value.when()),
				button -> openPicker(PickerMode.REWARD_WHEN, editorX, detailY + 28, -1));
		if (!CobbleTrainerRuleSchema.rewardOps(type).isEmpty()) {
			rewardOpButton = addCompactValueButton(editorX, detailY + 56, half, "screen.cobble_npc.setting.operation",
					ruleOpLabel(op), button -> chooseRewardOp(editorX, detailY + 56));
		}
		// Terminal NPC actions and return_to_heal get no key or value field; only type, timing,
		// operation and chance remain.
		boolean terminal = CobbleTrainerRuleSchema.isTerminalNpcAction(type) || "return_to_heal".equals(type);
		boolean drmObjective = "drm_complete_objective".equals(type);
		boolean drmQuest = drmObjective || "drm_complete_quest".equals(type);
		int labelW = 96;
		Component clearItemLabel = tr("screen.cobble_npc.after_action_item.clear_data");
		int clearItemW = value.hasItemComponents() ? DrmEditorUi.contentButtonWidth(220, clearItemLabel) : 0;
		// Space kept right of the key field: 32 for the quest find button, otherwise 76 for the
		// find button plus the clear-data button and its 8-pixel gap, for example a 100-wide clear
		// button gives 184.
		int keyActionsW = drmQuest ? 32 : 76 + (clearItemW > 0 ? clearItemW + 8 : 0);
		// Commands get a wider field of up to 420 and a 512-character limit. Other keys are held
		// to 80..280 after the label and action buttons, for example editorW 400 gives 400 - 96 -
		// 76 = 228.
		int keyW = "command".equals(type) ? Math.min(420, editorW - labelW)
				: Math.min(280, Math.max(80, editorW - labelW - keyActionsW));
		if (!terminal) {
			rewardKey = inlineField(editorX, detailY + 88, labelW, keyW, "command".equals(type) ? 512 : 256,
					rewardKeyLabel(type), value.key());
			// The key is read-only for quest rewards, which are set through the quest picker, and
			// while item component data is attached; clearing that data makes it editable.
			rewardKey.setEditable(!drmQuest && !value.hasItemComponents());
			if (drmQuest) {
				addRenderableWidget(EditorControlUi.findButton(rewardKey.getX() + keyW + 8, detailY + 88,
						tr("screen.dochi.quest_picker.title"), button -> openDrmRewardQuestPicker()));
			}
			PickerMode keyPicker = rewardKeyPicker(type);
			if (keyPicker != PickerMode.NONE || isFtbReward(type) || "dialogue".equals(type) || "badge".equals(type)
					|| "trophy".equals(type)) {
				Button find = addContentButton(rewardKey.getX() + keyW + 8, detailY + 88, 64,
						EditorControlUi.findLabel(tr("screen.cobble_npc.trainer.advanced.find")), button -> {
					if (!"badge".equals(type) && !"trophy".equals(type)) {
						if ("dialogue".equals(type)) openDialoguePicker(CobbleTrainerDialogueMappings.Scope.CURRENT_ROUND, true);
						else if (isFtbReward(type)) openQuestPicker(false);
						else openPicker(keyPicker, rewardKey.getX() + keyW + 8, detailY + 88, -1);
					} else {
						// Typed fields are synced before the badge picker opens so they are not
						// lost. The callback writes the chosen id into the key, syncs again and
						// rebuilds.
						syncRewardFields();
						BadgeClient.openPicker(this, value.key(), type, id -> { rewardKey.setValue(id); syncRewardFields(); init(); });
					}
				});
				// Quest-book lookups stay disabled unless the quest compatibility client is
				// loaded.
				find.active = !isFtbReward(type) || QuestCompatClientService.isLoaded();
				if (value.hasItemComponents()) {
					// Rebuilds the selected reward without its item component data.
					addContentButton(find.getX() + find.getWidth() + 8, detailY + 88, clearItemW, clearItemLabel, button -> {
						// Sync first so the rebuilt reward keeps edits still sitting in the text
						// fields.
						syncRewardFields();
						CobbleTrainerRound.Reward current = selectedReward();
						replaceSelectedReward(new CobbleTrainerRound.Reward(current.type(), current.op(), current.key(),
								current.value(), current.chance(), current.when()));
						init();
					});
				}
			}
		}
		if (!terminal && CobbleTrainerRuleSchema.rewardNeedsValue(type, op)) {
			rewardValue = inlineField(editorX, detailY + 116, labelW,
					drmObjective ? keyW : "stored".equals(type) ? Math.min(220, editorW - labelW) : 92, 512,
					rewardValueLabel(type), value.value());
			if (drmObjective) {
				rewardValue.setEditable(false);
				Button findObjective = addRenderableWidget(EditorControlUi.findButton(rewardValue.getX() + keyW
						+ 8, detailY + 116, tr("dochi.dialogue.quest.objective_picker"),
						button -> openDrmRewardObjectivePicker()));
				// An objective can only be picked once a quest key is set.
				findObjective.active = !value.key().isBlank();
			}
		}
		int chanceX = editorX;
		int chanceY = detailY + 144;
		rewardChance = inlineField(chanceX, chanceY, 96, 68, 8, "screen.cobble_npc.trainer.advanced.reward_chance",
				Float.toString(value.chance()));
	}

	private EditBox advancedField(int x, int labelY, int width, String value, int maxLength, String labelKey) {
		EditBox field = addField(x, labelY + 16, width, maxLength, tr(labelKey));
		// A null value shows as an empty field.
		field.setValue(value == null ? "" : value);
		return field;
	}

	private EditBox inlineField(int x, int y, int labelWidth, int fieldWidth, int maxLength, String labelKey, String value) {
		// The label is drawn 6 pixels lower to sit level with the field text, and 6 pixels
		// narrower to leave a gap before the field.
		inlineLabels.add(new InlineLabel(x, y + 6, labelWidth - 6, labelKey));
		EditBox field = addField(x + labelWidth, y, fieldWidth, maxLength, tr(labelKey));
		field.setValue(value == null ? "" : value);
		return field;
	}

	private void openDetectionSoundPicker() {
		// Pending feedback edits are synced and any preview sound is stopped before this screen is
		// left for the sound picker.
		syncDetectionFeedbackFields();
		TrainerDetectionFxClient.stopPreview();
		CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
		if (minecraft != null) minecraft.setScreen(new EditorSoundPickerScreen(this, value.sound(), value.volume(), value.pitch(), selected -> {
			// The options are read again when the picker returns, and only sound, volume and pitch
			// are replaced, so the marker settings kept on this screen are preserved.
			CobbleTrainerOptions.DetectionFeedback current = trainerOptions.detectionFeedback();
			setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(current.markerEnabled(), current.markerText(),
					current.reactionTicks(), current.markerAppearance(), current.soundEnabled(), selected.sound(), selected.volume(), selected.pitch()));
		}));
	}

	private void openMarkerColorPicker() {
		syncDetectionFeedbackFields();
		CobbleTrainerOptions.MarkerAppearance marker = trainerOptions.detectionFeedback().markerAppearance();
		markerColorPicker.open(tr("screen.cobble_npc.trainer.feedback.marker_color"), marker.color(), "#FFB347",
				color -> {
			// The colour field exists only while the feedback widgets are built, hence the null
			// check before writing the picked colour.
			if (detectionMarkerColor != null) detectionMarkerColor.setValue(color);
			syncDetectionFeedbackFields();
			init();
		});
	}

	private void addEditorWidgets() {
		Layout layout = layout();
		int x = layout.inspectorX() + 12;
		int w = layout.inspectorW() - 24;
		addPartyButtons(layout);
		// The appearance tab is offered only for the trainer's own Pokémon in a Pokémon battle.
		// Because APPEARANCE is the last enum constant, count 3 drops it, and a selection left on
		// it falls back to BASIC.
		int count = isPokemonBattle() && !editingRoundParty ? 4 : 3;
		if (count == 3 && inspectorTab == InspectorTab.APPEARANCE) {
			inspectorTab = InspectorTab.BASIC;
		}
		for (int i = 0; i < count; i++) {
			InspectorTab tab = InspectorTab.values()[i];
			// Tabs share the width minus 6-pixel gaps, for example w = 300 with 4 tabs gives (300
			// - 18) / 4 = 70.
			int tw = (w - 6 * (count - 1)) / count;
			addPageButton(x + i * (tw + 6), 134, tw, PokemonInspectorData.tr("tab." + tab.key),
					() -> inspectorTab == tab, button -> { syncCurrentCategory(); inspectorTab = tab; inspectorDetails.reset(); init(); });
		}
		if (inspectorTab == InspectorTab.STATS) {
			statsButton = addContentButton(x, 450, w, PokemonInspectorData.tr("edit_stats"), button -> openStatsEditor());
			return;
		}
		if (inspectorTab == InspectorTab.MOVES) {
			CobbleTrainerData.PokemonSlot slot = editingPokemon();
			for (int row = 0; row < 4; row++) {
				final int slotIndex = row;
				int rowY = 178 + row * 70;
				moveButtons[row] = (Button) addRenderableWidget(DrmEditorUi.moveRow(x, rowY, w,
						tr("screen.cobble_npc.setting.move_slot", row + 1), moveText(slot, row),
						button -> openPicker(PickerMode.MOVE, x, rowY, slotIndex)));
				// Only moves that exist get drag rows; the 32 pixels cut from the width keep the
				// drag area off the row's right end.
				if (row < slot.moves().size()) dragRows.add(new DragRow(DragKind.MOVE, row, x, rowY, w - 32, 28));
			}
			return;
		}
		if (inspectorTab == InspectorTab.APPEARANCE) {
			addInspectorAppearance(x, w);
			return;
		}
		int y = 178;
		int half = (w - 16) / 2;
		int right = x + half + 16;
		if (isPokemonBattle() && !editingRoundParty) {
			int typeW = Math.max(140, w - 108);
			// Trainer-only editors do not offer the battle type choice.
			if (!trainerOnly) battleTypeButton = addSettingButton(x, y, typeW, battleTypeText(), button -> openPicker(PickerMode.BATTLE_TYPE, x, 178, -1));
			enabledButton = addSwitch(x + typeW + 8, y, w - typeW - 8, tr("screen.cobble_npc.trainer.enabled"), () -> enabled,
					button -> { enabled = !enabled; refreshButtonLabels(); });
			y += 32;
		}
		CobbleTrainerData.PokemonSlot slot = editingPokemon();
		int labelW = EditorSettingRowLayout.of(x, half).controlOffset();
		// The species row's y is copied here because y is reassigned above, so the picker lambdas
		// cannot capture it; the form, gender, nature, ability, item and ball pickers open at
		// offsets from this copy.
		int speciesY = y;
		speciesButton = addValueButton(x, y, half, "screen.cobble_npc.trainer.species", speciesText(slot), button -> openPicker(PickerMode.SPECIES, x, speciesY, -1));
		level = inlineField(right, y, labelW, 56, 3, "screen.cobble_npc.trainer.level_short", Integer.toString(slot.level()));
		level.setResponder(value -> syncLevel());
		formButton = addValueButton(x, y + 32, half, "screen.cobble_npc.trainer.form", valueText(slot.form()), button -> openPicker(PickerMode.FORM, x, speciesY + 32, -1));
		aspectsButton = addValueButton(right, y + 32, half, "screen.cobble_npc.trainer.aspects", valueText(slot.aspects()), button -> openPicker(PickerMode.ASPECT, right, speciesY + 32, -1));
		genderButton = addChoiceValueButton(x, y + 64, half, "screen.cobble_npc.trainer.gender", genderText(slot), button -> openPicker(PickerMode.GENDER, x, speciesY + 64, -1));
		shinyButton = addSwitch(right, y + 64, labelW + 36, tr("screen.cobble_npc.trainer.shiny"), () -> editingPokemon().shiny(), button -> {
			// The typed level is synced before the slot is replaced so it is not overwritten by
			// the stored level. The preview is cleared because the model's look changes.
			syncLevel();
			replaceEditingPokemon(withShiny(editingPokemon(), !editingPokemon().shiny()));
			refreshButtonLabels();
			preview.clear();
		});
		natureButton = addValueButton(x, y + 96, half, "screen.cobble_npc.trainer.nature", PokemonInspectorData.natureName(slot.nature()), button -> openPicker(PickerMode.NATURE, x, speciesY + 96, -1));
		Button alphaButton = addSwitch(right, y + 96, labelW + 36, tr("screen.cobble_npc.alpha"), () -> CobbleAlphaPokemon.selected(editingPokemon().aspects()), button -> {
			syncLevel();
			replaceEditingPokemon(CobblePokemonSlotEditorModel.toggleAspect(editingPokemon(), "alpha"));
			preview.clear();
			refreshButtonLabels();
		});
		// The alpha switch stays visible but inactive when alpha Pokémon are not supported.
		alphaButton.active = CobbleAlphaPokemon.supported();
		abilityButton = addValueButton(x, y + 128, w, "screen.cobble_npc.trainer.ability", PokemonInspectorData.abilityName(slot.ability()),
				button -> openPicker(PickerMode.ABILITY, x, speciesY + 128, -1));
		heldItemButton = addValueButton(x, y + 160, w, "screen.cobble_npc.trainer.held_item", slot.heldItem().isBlank() ? PokemonInspectorData.tr("no_item") : Component.literal(itemLabel(slot.heldItem())),
				button -> openPicker(PickerMode.HELD_ITEM, x, speciesY + 160, -1));
		pokeballButton = addValueButton(x, y + 192, w, "screen.cobble_npc.trainer.pokeball", valueText(pokeballLabel(slot.pokeball())), button -> openPicker(PickerMode.POKEBALL, x, speciesY + 192, -1));
		battleMechanicsButton = addValueButton(x, y + 224, w, "screen.cobble_npc.setting.gimmick", PokemonInspectorData.gimmickBadge(slot), button -> openPokemonBattleMechanicsEditor());
	}

	private void addInspectorAppearance(int x, int w) {
		int y = 178;
		appearanceScale = inlineField(x, y, 100, 62, 8, "screen.cobble_npc.trainer.appearance.scale", Float.toString(appearance.scale()));
		appearancePoseButton = addValueButton(x, y + 36, w, "screen.cobble_npc.trainer.appearance.pose", appearancePoseText(), button -> openPicker(PickerMode.APPEARANCE_POSE, x, y + 36, -1));
		appearanceAnimationButton = addValueButton(x, y + 72, w, "screen.cobble_npc.trainer.appearance.animation", appearanceAnimationText(), button -> openPicker(PickerMode.APPEARANCE_ANIMATION, x, y + 72, -1));
		appearanceEnabledButton = addSwitch(x, y + 112, w, tr("screen.cobble_npc.trainer.appearance.enabled"), () -> appearance.enabled(), button -> {
			// Syncing first keeps a typed scale that would otherwise be lost when the appearance
			// record is rebuilt.
			syncAppearance();
			appearance = new CobbleTrainerData.Appearance(!appearance.enabled(), appearance.scale(), appearance.pose(), appearance.animation(), appearance.shining());
			refreshButtonLabels();
		});
		shiningButton = addSwitch(x, y + 148, w, tr("screen.cobble_npc.trainer.shining"), () -> appearance.shining(), button -> {
			syncAppearance();
			appearance = new CobbleTrainerData.Appearance(appearance.enabled(), appearance.scale(), appearance.pose(), appearance.animation(), !appearance.shining());
			refreshButtonLabels();
		});
	}

	private void drawInspector(GuiGraphics context) {
		Layout layout = layout();
		int x = layout.inspectorX() + 12;
		int w = layout.inspectorW() - 24;
		CobbleTrainerData.PokemonSlot slot = editingPokemon();
		labelRegions.draw(context, font, tr("text.cobble_npc.pokemon_level", speciesText(slot), slot.level()), x, 94, w, 16, -1);
		CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
		// An unknown species shows no type line.
		String types = species == null ? "" : species.types().stream().map(type -> tr("screen.cobble_npc.random_party.type." + type).getString()).collect(Collectors.joining(" / "));
		labelRegions.draw(context, font, Component.literal(types + (slot.form().isBlank() ? "" : " \u00b7 " + slot.form())), x, 112, w, 14, -7488513);
		if (inspectorTab == InspectorTab.STATS) {
			drawInspectorStats(context, x, w, slot);
			return;
		}
		if (inspectorTab == InspectorTab.MOVES) {
			// At most four move rows are labelled, each 26 pixels below its move button, which
			// sits at 178 + row * 70.
			for (int row = 0; row < slot.moves().size() && row < 4; row++) {
				int rowY = 204 + row * 70;
				labelRegions.draw(context, font, PokemonInspectorData.moveInfo(slot.moves().get(row)), x, rowY, w, 18, -7488513);
			}
			// The help text keeps a height of at least 20 even on very short screens.
			inspectorDetails.content(font, x, 464, w, Math.max(20, editorHeight() - 492), List.of(new DrmLabelDocument.Paragraph(
					PokemonInspectorData.tr("moves_help"), -4668720)));
		} else if (inspectorTab == InspectorTab.APPEARANCE) {
			inspectorDetails.content(font, x, 366, w, Math.max(20, editorHeight() - 394), List.of(new DrmLabelDocument.Paragraph(PokemonInspectorData.tr("appearance_help"), -4668720)));
		} else {
			// The battle-type/enabled row adds 32 pixels in a Pokémon battle outside round-party
			// editing, so the details start at 434 + 32 = 466 instead of 434.
			int y = isPokemonBattle() && !editingRoundParty ? 466 : 434;
			inspectorDetails.content(font, x, y, w, Math.max(20, editorHeight() - y - 28), List.of(
					new DrmLabelDocument.Paragraph(PokemonInspectorData.natureEffect(slot.nature()), -5767312),
					new DrmLabelDocument.Paragraph(PokemonInspectorData.abilityEffect(slot.ability()), -4668720),
					new DrmLabelDocument.Paragraph(PokemonInspectorData.gimmicks(slot), -7488513)));
		}
		inspectorDetails.draw(context, font);
	}
}
