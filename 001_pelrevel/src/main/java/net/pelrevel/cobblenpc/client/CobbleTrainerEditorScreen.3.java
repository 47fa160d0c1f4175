package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Editor screen for trainer options. trainerOptions holds the state as an immutable value; each
 * toggle replaces it with an edited copy and calls init() again, so the widgets are laid out from
 * the new value.
 */
public final class CobbleTrainerEditorScreen extends Screen implements ServerJsonClientReceiver {
	private record TrainerBox(int x, int y, int width, int height) {
	}

	private record InlineLabel(int x, int y, int width, String key) {
	}

	private record SectionHeader(int x, int y, int width, String key) {
	}

	private record VerticalDivider(int x, int y, int height) {
	}

	private final List<InlineLabel> inlineLabels = new ArrayList<>();
	private final List<SectionHeader> sectionHeaders = new ArrayList<>();
	private final List<VerticalDivider> verticalDividers = new ArrayList<>();

	/**
	 * Starts from the defaults until it is replaced, so the widgets always have values to read.
	 */
	private CobbleTrainerOptions trainerOptions = CobbleTrainerOptions.defaults();

	private boolean enabled;

	private EditBox triggerInterval;

	private EditBox visionDistance;
	private EditBox visionAngle;
	private EditBox triggerRadius;

	private EditBox detectionMarkerText;
	private EditBox detectionReactionTicks;
	private EditBox detectionSoundVolume;
	private EditBox detectionSoundPitch;
	private EditBox detectionMarkerColor;
	private EditBox detectionMarkerScale;
	private EditBox detectionMarkerYOffset;
	private EditBox detectionMarkerDistance;
	private EditBox detectionMarkerHoldTicks;

	private EditBox chaseWalkingSpeed;
	private EditBox chaseStopDistance;
	private EditBox chaseMaxDistance;
	private EditBox chaseDuration;

	private EditBox battlePlayerDistance;
	private EditBox battleOffsetX;
	private EditBox battleOffsetY;
	private EditBox battleOffsetZ;
	private EditBox pokemonSendoutX;
	private EditBox pokemonSendoutY;
	private EditBox pokemonSendoutZ;

	private void addEncounterWidgets(TrainerBox box) {
		CobbleTrainerOptions.Trigger trigger = trainerOptions.trigger();
		CobbleTrainerOptions.Chase chase = trainerOptions.chase();
		CobbleTrainerOptions.BattlePositioning positioning = trainerOptions.positioning();
		// Layout example: a box 700 wide gives formW 664, columnW (664 - 24) / 2 = 320, right = x
		// + 344 and numberW 82. A box 400 wide gives formW 364, columnW 170 and numberW only 38.
		int x = box.x() + 18;
		int y = box.y() + 104;
		int columnGap = 24;
		int formW = Math.min(880, box.width() - 36);
		int columnW = (formW - columnGap) / 2;
		int right = x + columnW + columnGap;
		int selectW = 168;
		int labelW = 132;
		int numberW = Math.min(82, columnW - labelW);

		// ===== 调查与触发条件
		this.sectionHeaders.add(new SectionHeader(x, y - 24, formW, "screen.cobble_npc.trainer.section.detection"));
		addChoiceValueButton(x, y, columnW, "screen.cobble_npc.setting.trigger", triggerLabel(trigger.mode()),
				button -> openPicker(PickerMode.TRIGGER_MODE, x, y, -1));
		addSwitch(right, y, selectW, tr("screen.cobble_npc.trainer.advanced.los"), trigger::requireLineOfSight,
				button -> {
					// Fold the text typed into the fields into trainerOptions first. The fields
					// take their text from trainerOptions, so skipping this would lose unsaved
					// edits when init() runs.
					syncAdvancedFields();
					CobbleTrainerOptions.Trigger value = trainerOptions.trigger();
					// Trigger is rebuilt field by field. Any new component must be copied here and
					// in the lock-movement handler, in the same constructor order.
					trainerOptions = trainerOptions.withTrigger(new CobbleTrainerOptions.Trigger(value.mode(),
							value.checkIntervalTicks(), !value.requireLineOfSight(), value.visionDistance(),
							value.visionAngle(), value.radius(), value.lockMovementUntilBattle()));
					init();
				});
		this.triggerInterval = inlineField(x, y + 28, labelW, numberW, 5,
				"screen.cobble_npc.trainer.advanced.interval", Integer.toString(trigger.checkIntervalTicks()));
		this.visionDistance = inlineField(right, y + 28, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.vision_distance", Float.toString(trigger.visionDistance()));
		this.visionAngle = inlineField(x, y + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.vision_angle", Float.toString(trigger.visionAngle()));
		this.triggerRadius = inlineField(right, y + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.radius", Float.toString(trigger.radius()));
		// Vision distance and angle only apply in "vision" mode, and the radius only in "radius"
		// mode. The other fields keep their values but are greyed out.
		boolean visionTrigger = "vision".equals(trigger.mode());
		this.visionDistance.active = visionTrigger;
		this.visionAngle.active = visionTrigger;
		this.triggerRadius.active = "radius".equals(trigger.mode());
		// 对战前锁定移动：仅在视线或范围触发模式下可用
		addSwitch(x, y + 84, formW, tr("screen.cobble_npc.trainer.advanced.lock_movement"),
				trigger::lockMovementUntilBattle, button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.Trigger value = trainerOptions.trigger();
					trainerOptions = trainerOptions.withTrigger(new CobbleTrainerOptions.Trigger(value.mode(),
							value.checkIntervalTicks(), value.requireLineOfSight(), value.visionDistance(),
							value.visionAngle(), value.radius(), !value.lockMovementUntilBattle()));
					init();
				}).active = visionTrigger || "radius".equals(trigger.mode());

		// ===== 追逐配置
		int chaseY = y + 140;
		this.sectionHeaders.add(new SectionHeader(x, chaseY - 24, formW, "screen.cobble_npc.trainer.section.pursuit"));
		addSwitch(x, chaseY, selectW, tr("screen.cobble_npc.trainer.advanced.chase"), chase::enabled, button -> {
			syncAdvancedFields();
			CobbleTrainerOptions.Chase value = trainerOptions.chase();
			// Only enabled is flipped; the other Chase fields must keep their constructor order.
			trainerOptions = trainerOptions.withChase(new CobbleTrainerOptions.Chase(!value.enabled(),
					value.walkingSpeed(), value.stopDistance(), value.maxDistance(), value.durationTicks(), value.returnHome()));
			init();
		});
		addSwitch(right, chaseY, selectW, tr("screen.cobble_npc.trainer.advanced.return_home"), chase::returnHome,
				button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.Chase value = trainerOptions.chase();
					trainerOptions = trainerOptions.withChase(new CobbleTrainerOptions.Chase(value.enabled(),
							value.walkingSpeed(), value.stopDistance(), value.maxDistance(), value.durationTicks(),
							!value.returnHome()));
					init();
				});
		// The length limit is the digit count of 100, which is 3 characters.
		this.chaseWalkingSpeed = inlineField(x, chaseY + 28, labelW, numberW, Integer.toString(100).length(),
				"screen.cobble_npc.trainer.advanced.walking_speed", Integer.toString(chase.walkingSpeed()));
		this.chaseDuration = inlineField(right, chaseY + 28, labelW, numberW, 6,
				"screen.cobble_npc.trainer.advanced.duration", Integer.toString(chase.durationTicks()));
		this.chaseStopDistance = inlineField(x, chaseY + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.stop_distance", Float.toString(chase.stopDistance()));
		this.chaseMaxDistance = inlineField(right, chaseY + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.advanced.max_distance", Float.toString(chase.maxDistance()));
		// The chase values are kept while chase is off but cannot be edited.
		this.chaseWalkingSpeed.active = chase.enabled();
		this.chaseDuration.active = chase.enabled();
		this.chaseStopDistance.active = chase.enabled();
		this.chaseMaxDistance.active = chase.enabled();

		// ===== 对战站位
		int positioningY = chaseY + 112;
		this.sectionHeaders.add(new SectionHeader(x, positioningY - 24, formW,
				"screen.cobble_npc.trainer.section.battle_positioning"));
		addSwitch(x, positioningY, selectW, tr("screen.cobble_npc.trainer.advanced.battle_positioning"),
				positioning::enabled, button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.BattlePositioning value = trainerOptions.positioning();
					trainerOptions = trainerOptions.withPositioning(value.withEnabled(!value.enabled()));
					init();
				});
		addContentButton(right, positioningY, Math.min(columnW, 238),
				tr("screen.cobble_npc.trainer.position.mode_" + positioning.mode()), button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.BattlePositioning value = trainerOptions.positioning();
					trainerOptions = trainerOptions
							.withPositioning(value.withMode(value.worldOffset() ? "front" : "world"));
					init();
				});
		// 世界偏移模式显示 X/Y/Z 三格，否则只显示到玩家的距离一格
		int positionFieldsY = positioningY + 28;
		// Only one set of fields is created in a given layout: the three offsets or the single
		// player distance.
		if (positioning.worldOffset()) {
			int axisLabelW = 18;
			int axisFieldW = 68;
			// 18 + 68 + 14 = 100, which matches the x + 100 and x + 200 steps of the sendout
			// fields below.
			int axisStep = axisLabelW + axisFieldW + 14;
			this.battleOffsetX = inlineField(x, positionFieldsY, axisLabelW, axisFieldW, 10,
					"screen.cobble_npc.trainer.position.x", Float.toString(positioning.offsetX()));
			this.battleOffsetY = inlineField(x + axisStep, positionFieldsY, axisLabelW, axisFieldW, 10,
					"screen.cobble_npc.trainer.position.y", Float.toString(positioning.offsetY()));
			this.battleOffsetZ = inlineField(x + axisStep * 2, positionFieldsY, axisLabelW, axisFieldW, 10,
					"screen.cobble_npc.trainer.position.z", Float.toString(positioning.offsetZ()));
			this.battleOffsetX.active = this.battleOffsetY.active = this.battleOffsetZ.active = positioning.enabled();
		} else {
			// The label is capped at columnW - 82 so that the label and its 82-wide field stay
			// within the left column.
			int distanceLabelW = Math.min(columnW - 82,
					font.width(tr("screen.cobble_npc.trainer.advanced.player_distance")) + 10);
			this.battlePlayerDistance = inlineField(x, positionFieldsY, distanceLabelW, 82, 8,
					"screen.cobble_npc.trainer.advanced.player_distance", Float.toString(positioning.playerDistance()));
			this.battlePlayerDistance.active = positioning.enabled();
		}
		// 右列：当前站位模式的说明
		inlineLabels.add(new InlineLabel(right, positionFieldsY + 6, columnW,
				"screen.cobble_npc.trainer.position.hint_" + positioning.mode()));
		// 精灵放出开关与 X/Y/Z 偏移
		CobbleTrainerOptions.PokemonSendout sendout = positioning.pokemonSendout();
		addSwitch(x, positioningY + 56, selectW, tr("screen.cobble_npc.trainer.position.pokemon"), sendout::enabled,
				button -> {
					syncAdvancedFields();
					CobbleTrainerOptions.BattlePositioning value = trainerOptions.positioning();
					trainerOptions = trainerOptions.withPositioning(value.withPokemonSendout(
							value.pokemonSendout().withEnabled(!value.pokemonSendout().enabled())));
					init();
				});
		// Uses the same 18/68 widths and 100 step as the world offset fields, so the two rows line
		// up.
		this.pokemonSendoutX = inlineField(x, positioningY + 84, 18, 68, 10,
				"screen.cobble_npc.trainer.position.x", Float.toString(sendout.offsetX()));
		this.pokemonSendoutY = inlineField(x + 100, positioningY + 84, 18, 68, 10,
				"screen.cobble_npc.trainer.position.y", Float.toString(sendout.offsetY()));
		this.pokemonSendoutZ = inlineField(x + 200, positioningY + 84, 18, 68, 10,
				"screen.cobble_npc.trainer.position.z", Float.toString(sendout.offsetZ()));
		this.pokemonSendoutX.active = this.pokemonSendoutY.active = this.pokemonSendoutZ.active = sendout.enabled();
		inlineLabels.add(new InlineLabel(right, positioningY + 62, columnW,
				"screen.cobble_npc.trainer.position.pokemon_hint"));
		inlineLabels.add(new InlineLabel(right, positioningY + 90, columnW,
				"screen.cobble_npc.trainer.position.pokemon_blocked"));

		// ======== 列中分割线
		this.verticalDividers.add(
				new VerticalDivider(right - columnGap / 2, y - 24, (positioningY + 104) - y + 24));
	}

	private void addDetectionFeedbackWidgets(TrainerBox box) {
		CobbleTrainerOptions.DetectionFeedback feedback = trainerOptions.detectionFeedback();
		// Detection feedback only applies to automatic triggers; in "interaction" mode every
		// control on this page is greyed out.
		boolean automatic = !"interaction".equals(trainerOptions.trigger().mode());
		int x = box.x() + 18;
		int y = box.y() + 104;
		int columnGap = 24;
		int formW = Math.min(880, box.width() - 36);
		int columnW = (formW - columnGap) / 2;
		int right = x + columnW + columnGap;
		int selectW = 168;
		int labelW = 132;
		int markerTextLabelW = labelW;
		int numberW = Math.min(82, columnW - labelW);

		// ===== 发现反馈：标记 + 音效
		this.sectionHeaders.add(new SectionHeader(x, y - 24, formW,
				"screen.cobble_npc.trainer.section.detection_feedback"));
		Button markerButton = addSwitch(x, y, selectW,
				tr("screen.cobble_npc.trainer.feedback.marker"), feedback::markerEnabled, button -> {
					// This page syncs its own fields with syncDetectionFeedbackFields before
					// changing trainerOptions.
					syncDetectionFeedbackFields();
					CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
					setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(!value.markerEnabled(),
							value.markerText(), value.reactionTicks(), value.markerAppearance(), value.soundEnabled(),
							value.sound(), value.volume(), value.pitch()));
					init();
				});
		// The marker text field is at least 100 wide even when the column is narrower than labelW
		// + 100.
		this.detectionMarkerText = inlineField(x, y + 28, markerTextLabelW,
				Math.max(100, columnW - markerTextLabelW), 32,
				"screen.cobble_npc.trainer.feedback.marker_text", feedback.markerText());
		Button soundButton = addSwitch(right, y, selectW,
				tr("screen.cobble_npc.trainer.feedback.sound_enabled"), feedback::soundEnabled, button -> {
					syncDetectionFeedbackFields();
					CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
					setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(value.markerEnabled(),
							value.markerText(), value.reactionTicks(), value.markerAppearance(), !value.soundEnabled(),
							value.sound(), value.volume(), value.pitch()));
					// value holds the state before the toggle, so this branch runs when sound is
					// being turned off. Any preview still playing is then stopped.
					if (value.soundEnabled()) {
						TrainerDetectionFxClient.stopPreview();
					}
					init();
				});
		// 选音效按钮放在音效开关下方。
		Button selectSound = addAssetField(right, y + 28, columnW, "screen.cobble_npc.setting.sound", feedback.sound(),
				button -> openDetectionSoundPicker());
		this.detectionReactionTicks = inlineField(x, y + 56, labelW, numberW, 4,
				"screen.cobble_npc.trainer.feedback.reaction_ticks", Integer.toString(feedback.reactionTicks()));
		this.detectionSoundVolume = inlineField(right, y + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.volume", Float.toString(feedback.volume()));
		this.detectionSoundPitch = inlineField(right, y + 84, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.pitch", Float.toString(feedback.pitch()));

		// ===== 标记外观
		CobbleTrainerOptions.MarkerAppearance marker = feedback.markerAppearance();
		int appearanceY = y + 140;
		this.sectionHeaders.add(new SectionHeader(x, appearanceY - 24, formW,
				"screen.cobble_npc.trainer.section.marker_appearance"));
		// 颜色输入框旁放一个色样按钮，色样颜色直接读取输入框内容。
		int colorFieldW = columnW - labelW - 96;
		this.detectionMarkerColor = inlineField(x, appearanceY, labelW, colorFieldW, 9,
				"screen.cobble_npc.trainer.feedback.marker_color", marker.color());
		int colorSwatchX = this.detectionMarkerColor.getX() + this.detectionMarkerColor.getWidth() + 6;
		// The cast assumes swatchButton returns a Button; the reference is needed to grey it out
		// below.
		Button colorPickerButton = (Button) addRenderableWidget(EditorControlUi.swatchButton(
				colorSwatchX,
				appearanceY,
				() -> EditorControlUi.parseColor(this.detectionMarkerColor.getValue(), 0xFFFFFFFF),
				tr("screen.cobble_npc.trainer.feedback.marker_color_picker"),
				button -> openMarkerColorPicker()));
		this.detectionMarkerScale = inlineField(right, appearanceY, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.marker_scale", Float.toString(marker.scale()));
		this.detectionMarkerYOffset = inlineField(x, appearanceY + 28, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.marker_y_offset", Float.toString(marker.yOffset()));
		Button shadowButton = addSwitch(right, appearanceY + 28, selectW,
				tr("screen.cobble_npc.trainer.feedback.marker_shadow"), marker::textShadow, button -> {
					syncDetectionFeedbackFields();
					CobbleTrainerOptions.DetectionFeedback value = trainerOptions.detectionFeedback();
					CobbleTrainerOptions.MarkerAppearance style = value.markerAppearance();
					// MarkerAppearance is rebuilt with only textShadow flipped; the constructor
					// order must match the record.
					CobbleTrainerOptions.MarkerAppearance updated = new CobbleTrainerOptions.MarkerAppearance(
							style.color(), style.scale(), style.yOffset(), !style.textShadow(),
							style.maxDistance(), style.holdTicks());
					setDetectionFeedback(new CobbleTrainerOptions.DetectionFeedback(value.markerEnabled(),
							value.markerText(), value.reactionTicks(), updated, value.soundEnabled(), value.sound(),
							value.volume(), value.pitch()));
					init();
				});
		this.detectionMarkerDistance = inlineField(x, appearanceY + 56, labelW, numberW, 8,
				"screen.cobble_npc.trainer.feedback.marker_distance", Float.toString(marker.maxDistance()));
		this.detectionMarkerHoldTicks = inlineField(right, appearanceY + 56, labelW, numberW, 5,
				"screen.cobble_npc.trainer.feedback.marker_hold_ticks", Integer.toString(marker.holdTicks()));

		// ======== 列中分割线
		this.verticalDividers.add(
				new VerticalDivider(right - columnGap / 2, y - 24, (appearanceY + 80) - y + 24));

		// 激活 / 灰显
		markerButton.active = automatic;
		// Marker and sound options need both an automatic trigger and their own switch turned on;
		// reaction ticks need only the automatic trigger.
		detectionMarkerText.active = automatic && feedback.markerEnabled();
		detectionReactionTicks.active = automatic;
		soundButton.active = automatic;
		selectSound.active = automatic && feedback.soundEnabled();
		detectionSoundVolume.active = automatic && feedback.soundEnabled();
		detectionSoundPitch.active = automatic && feedback.soundEnabled();
		boolean markerActive = automatic && feedback.markerEnabled();
		detectionMarkerColor.active = markerActive;
		colorPickerButton.active = markerActive;
		detectionMarkerScale.active = markerActive;
		detectionMarkerYOffset.active = markerActive;
		shadowButton.active = markerActive;
		detectionMarkerDistance.active = markerActive;
		detectionMarkerHoldTicks.active = markerActive;
	}

}
