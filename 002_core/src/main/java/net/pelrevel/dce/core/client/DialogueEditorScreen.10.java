package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.gui.components.EditBox;

/**
 * Lays out the fields for dialogue conditions and route actions, and normalizes their data.
 */
@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	/**
	 * The default passed with each select button matches the first entry of its array. Reordering
	 * an array changes which op is shown first.
	 */
	private static final String[] ACTION_TAG_OPS = new String[] { "add", "remove" };
	private static final String[] ACTION_ITEM_OPS = new String[] { "give", "take", "set" };
	private static final String[] ACTION_FACTION_OPS = new String[] { "add", "take", "set" };
	private static final String[] ACTION_ADVANCEMENT_OPS = new String[] { "grant", "revoke" };
	private static final String[] ACTION_GECKO_PLAYBACK = new String[] { "once", "loop", "hold_last" };
	private final List<Label> labels = new ArrayList<>();

	@Environment(EnvType.CLIENT)
	private static final class Label { int x; int y; String text; int width = 1000; int height = 10; final int color;
		Label(int x, int y, String text) { this(x, y, text, 0xD8DDE8); }
		Label(int x, int y, String text, int color) { this.x = x; this.y = y; this.text = text; this.color = color; }
	}

	private void addConditionFields(int x, int y, int width, String prefix, JsonObject condition) {
		// The condition is normalized before type and op are read, so every field below shows the
		// corrected values and the op list fits the corrected type.
		normalizeConditionForUi(condition);
		String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
		String op = DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]);
		addSelectButton(prefix + ".type", x, y - 5, 116, DochiGameEditorText.translate("screen.dochi.condition_editor.type"), condition, "type", conditionTypeValues(), "tag");
		addSelectButton(prefix + ".op", x + 126, y - 5, 94, DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), condition, "op", opsForConditionType(condition), opsForConditionType(condition)[0]);
		// Fields start 30 px below the type/op button row.
		int fieldY = y + 30;
		if (ConditionTargetPickerRegistry.has(type)) {
			// The target box is width minus 40, kept within 80..300. A width of 400 gives 300, and
			// a width of 100 gives 80.
			int targetWidth = Math.max(80, Math.min(300, width - 40));
			addBox(prefix + ".key", x, fieldY, targetWidth, DialogueDocument.string(condition, "key", ""), 256);
			addButton(x + targetWidth + 6, fieldY, 24, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi.condition_editor.find")), button -> {
				// Typed edits are synced into the JSON first, so they survive when the screen is
				// rebuilt after a pick.
				syncVisibleFields();
				// The picked id is stored in "key" before init runs, so the rebuilt fields
				// read the new key.
				ConditionTargetPickerRegistry.open(type, this, DialogueDocument.string(condition, "key", ""), id -> { condition.addProperty("key", id); init(); });
			});
			if (conditionNeedsValue(type, op)) addBox(prefix + ".value", x, fieldY + 32, 96, DialogueDocument.string(condition, "value", "0"), 32);
		} else {
			int right = x + width;
			if ("cnpc_stored_data".equals(type)) {
				labels.add(new Label(x, fieldY, tr("screen.dochi.condition.scope", "Scope")));
				addSelectButton(prefix + ".scope", x + 58, fieldY - 5, 154, "", condition, "scope", DialogueConditionPanel.scopeValues(type), "player");
				labels.add(new Label(x, fieldY + 28, tr("screen.dochi.condition_editor.key", "Key")));
				addBox(prefix + ".key", x + 58, fieldY + 24, Math.min(360, Math.max(120, right - x - 58)), DialogueDocument.string(condition, "key", ""), 256);
				if (conditionNeedsValue(type, op)) {
					labels.add(new Label(x, fieldY + 56, tr("screen.dochi.condition.value_type", "Value Type")));
					addSelectButton(prefix + ".valueType", x + 82, fieldY + 51, 138, "", condition, "valueType", DialogueConditionPanel.valueTypeValues(type), "auto");
					int valueX = x + 234;
					String expectedLabel = tr("screen.dochi.condition.expected_value", "Expected");
					// The value box starts after the translated label's measured width plus 8, so
					// longer translations push it right instead of overlapping it.
					int expectedWidth = font.width(expectedLabel) + 8;
					labels.add(new Label(valueX, fieldY + 56, expectedLabel));
					addBox(prefix + ".value", valueX + expectedWidth, fieldY + 52, Math.min(250, Math.max(80, right - valueX - expectedWidth)), DialogueDocument.string(condition, "value", ""), 256);
				} else {
					labels.add(new Label(x, fieldY + 56, tr("screen.dochi.condition.presence_only", "This operator only checks whether the key exists.")));
				}
				// Only one warning is shown on this row. A missing CustomNPCs mod takes priority
				// over the context-entity scope notice.
				if (!FabricLoader.getInstance().isModLoaded("customnpcs")) labels.add(new Label(x, fieldY + 84, tr("screen.dochi.condition.customnpcs_unavailable", "CustomNPCs is unavailable; this condition evaluates false."), 0xFFFFB26B));
				else if ("context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))) labels.add(new Label(x, fieldY + 84, tr("screen.dochi.condition.context_entity_required", "Context Entity requires an NPC-driven check."), 0xFFFFB26B));
			} else if ("tag".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.key.tag")));
				// An empty "key" falls back to the legacy "tag" field.
				addBox(prefix + ".key", x + 42, fieldY - 4, Math.min(320, Math.max(120, right - x - 42)), firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", "")), 256);
				labels.add(new Label(x, fieldY + 28, DochiGameEditorText.translate("dochi.editor.ui.tag_compares_presence_only_2e1bc6")));
			} else if ("item".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.item_id")));
				int findW = 58;
				// With an amount, the key box gets half of what remains after 250 px, kept within
				// 110..210. For x=0 and right=600 that is (600-250)/2 = 175. Without an amount it
				// may grow to 360.
				int keyBoxW = conditionNeedsValue(type, op) ? Math.min(210, Math.max(110, (right - x - 250) / 2)) : Math.min(360, Math.max(120, right - x - 58));
				// The box is then capped so that it and the 58 px find button plus an 8 px gap fit
				// before right, but it is never below 100. For right=600 the cap is 476, so 175
				// stays.
				int actualKeyBoxW = Math.min(keyBoxW, Math.max(100, right - x - 58 - findW - 8));
				addBox(prefix + ".key", x + 58, fieldY - 4, actualKeyBoxW, DialogueDocument.string(condition, "key", ""), 256);
				addPickerButton(prefix + ".key", x + 66 + actualKeyBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
				if (conditionNeedsValue(type, op)) {
					// The amount label follows the key box, the find button and a 24 px gap.
					int amountX = x + 58 + actualKeyBoxW + findW + 24;
					labels.add(new Label(amountX, fieldY, DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.restock.amount")));
					// The value falls back to the legacy "amount" field and then to "1".
					// Non-numeric text also shows as "1".
					addBox(prefix + ".value", amountX + 62, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 62)), numericText(firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", "1")), "1"), 16);
				}
			} else if ("faction_score".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.faction")));
				int keyBoxW = Math.min(260, Math.max(120, (right - x - 156) / 2));
				addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(keyBoxW, Math.max(100, right - x - 68)), firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "faction", "")), 128);
				int amountX = x + 68 + keyBoxW + 14;
				labels.add(new Label(amountX, fieldY, DochiGameEditorText.translate("dochi.editor.ui.points_4b2a6a")));
				addBox(prefix + ".value", amountX + 58, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 58)), numericText(DialogueDocument.string(condition, "value", "0"), "0"), 16);
			} else if ("advancement".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.advancement")));
				int findW = 58;
				int boxW = Math.min(360, Math.max(120, right - x - 96 - findW - 8));
				addBox(prefix + ".key", x + 96, fieldY - 4, boxW, firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "advancement", "")), 256);
				addPickerButton(prefix + ".key", x + 104 + boxW, fieldY - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
				labels.add(new Label(x, fieldY + 28, DochiGameEditorText.translate("dochi.editor.ui.checks_whether_the_player_has_completed_it_e3d91e")));
			} else if ("ftb".equals(type) || "ftb_task".equals(type)) {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.quest")));
				int findW = 58;
				int questBoxW = Math.min(360, Math.max(140, right - x - 68 - findW - 8));
				addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(questBoxW, Math.max(100, right - x - 68 - findW - 8)), firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "quest", "")), 256);
				addPickerButton(prefix + ".key", x + 76 + questBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
				if ("ftb_task".equals(type)) {
					labels.add(new Label(x, fieldY + 28, DochiGameEditorText.translate("screen.dochi.admin.ftb.kind.task")));
					addBox(prefix + ".task", x + 68, fieldY + 24, 80, numericText(DialogueDocument.string(condition, "task", "0"), "0"), 16);
				}
			} else {
				labels.add(new Label(x, fieldY, DochiGameEditorText.translate("dochi.editor.ui.key_id_503589")));
				int keyBoxW = Math.min(280, Math.max(100, (right - x - 140) / 2));
				addBox(prefix + ".key", x + 54, fieldY - 4, keyBoxW, DialogueDocument.string(condition, "key", ""), 256);
				int valueLabelX = x + 54 + keyBoxW + 14;
				labels.add(new Label(valueLabelX, fieldY, DochiGameEditorText.translate("screen.dochi.condition_editor.value")));
				int valueBoxX = valueLabelX + 50;
				addBox(prefix + ".value", valueBoxX, fieldY - 4, Math.min(260, Math.max(90, right - valueBoxX)), DialogueDocument.string(condition, "value", ""), 512);
			}
		}
	}

	private void normalizeConditionForUi(JsonObject condition) {
		String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
		if (!type.equals(DialogueDocument.string(condition, "type", ""))) condition.addProperty("type", type);
		DialogueConditionPanel.applyTypeDefaults(condition);
		String[] ops = opsForConditionType(condition);
		String op = DialogueDocument.string(condition, "op", ops.length == 0 ? "" : ops[0]);
		// The legacy "quest" field is copied into "key" only when "key" is blank. This has to
		// happen before "quest" is removed at the end, or the quest id would be lost.
		if (("ftb".equals(type) || "ftb_task".equals(type)) && DialogueDocument.string(condition, "key", "").isBlank() && !DialogueDocument.string(condition, "quest", "").isBlank()) condition.addProperty("key", DialogueDocument.string(condition, "quest", ""));
		// This must run before the op is validated below, so that a flipped op is checked against
		// the allowed list. It must also run before "value" is removed for FTB types, because the
		// legacy flag is read from "value".
		if ("ftb".equals(type) || "ftb_task".equals(type)) op = normalizeLegacyFtbBooleanCondition(condition, op);
		boolean valid = false;
		for (String candidate : ops) if (candidate.equals(op)) { valid = true; break; }
		// An op not offered for this type is replaced by the first allowed op. The local op is
		// updated too, so the value checks below use the corrected op.
		if (!valid && ops.length > 0) { condition.addProperty("op", op = ops[0]); }
		// These types do not use "value"/"amount", and neither does "item" when its op needs no
		// value. Stale numbers are dropped so they are not saved.
		if ("tag".equals(type) || "advancement".equals(type) || "ftb".equals(type) || "ftb_task".equals(type) || ("item".equals(type) && !conditionNeedsValue(type, op))) {
			condition.remove("value");
			condition.remove("amount");
		}
		// An item check that compares a count gets 1 if it has no value, and faction_score gets 0.
		// Both are stored as JSON numbers, not strings.
		if ("item".equals(type) && conditionNeedsValue(type, op) && DialogueDocument.string(condition, "value", "").isBlank()) condition.addProperty("value", 1);
		if ("faction_score".equals(type) && DialogueDocument.string(condition, "value", "").isBlank()) condition.addProperty("value", 0);
		// "task" is kept only for ftb_task, so switching the type away from it clears the task
		// index.
		if (!"ftb_task".equals(type)) condition.remove("task");
		if ("ftb".equals(type) || "ftb_task".equals(type)) condition.remove("quest");
	}

	/**
	 * A legacy FTB condition stored its sense in "value". Only "false" (any case) or "0" flips the
	 * op to its opposite, so "completed" with value "false" becomes "not_completed". "true", "1",
	 * blank and other values keep the op. The new op is also written back to the condition.
	 */
	private String normalizeLegacyFtbBooleanCondition(JsonObject condition, String op) {
		String value = DialogueDocument.string(condition, "value", "");
		if (value.isBlank()) return op;
		boolean falsey = "false".equalsIgnoreCase(value) || "0".equals(value);
		boolean truthy = "true".equalsIgnoreCase(value) || "1".equals(value);
		if (!falsey && !truthy) return op;
		if (!falsey) return op;
		String next = switch (op) {
			case "completed" -> "not_completed";
			case "started" -> "not_started";
			case "not_completed" -> "completed";
			case "not_started" -> "started";
			default -> op;
		};
		condition.addProperty("op", next);
		return next;
	}

	private boolean conditionNeedsValue(String type, String op) {
		return DialogueConditionPanel.needsValue(type, op);
	}

	private int addRouteActionFields(int x, int y, int width, JsonObject route) {
		String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
		// The normalized action type is written back only when it differs from the stored one,
		// including when it is absent.
		if (!type.equals(DialogueDocument.string(route, "actionType", ""))) route.addProperty("actionType", type);
		// Quest actions take over the whole layout and return their own next y before any
		// type-specific branch runs.
		if (DialogueQuestAction.editable(type)) return addQuestActionFields("route", x, y, width, route);
		if ("command".equals(type)) {
			labels.add(new Label(x, y, "Command"));
			// An empty "command" falls back to the legacy "value" field.
			EditBox box = addBox("route.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)), firstNonBlank(DialogueDocument.string(route, "command", ""), DialogueDocument.string(route, "value", "")), 512);
			attachCommandSuggestions(box);
			// Each branch returns the y just below its last row, so the caller can place the next
			// section there.
			return y + 32;
		}
		if ("item".equals(type)) {
			addSelectButton("route.itemOp", x, y - 5, 106, DochiGameEditorText.translate("dochi.hud_maker.currency.item"), route, "itemOp", ACTION_ITEM_OPS, "give");
			labels.add(new Label(x + 124, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
			int itemBoxW = Math.min(300, Math.max(120, width - 228));
			// The item id falls back to "key" and then to "minecraft:stone", so the box is never
			// empty.
			addBox("route.itemId", x + 150, y - 4, itemBoxW, firstNonBlank(DialogueDocument.string(route, "itemId", ""), DialogueDocument.string(route, "key", ""), "minecraft:stone"), 256);
			addPickerButton("route.itemId", x + 158 + itemBoxW, y - 5, 70, EditorControlStyle.findLabel(DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")));
			y += 28;
			labels.add(new Label(x, y, "Count"));
			addBox("route.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(route, "count", "1"), "1"), 16);
			return y + 32;
		}
		if ("faction_score".equals(type)) {
			addSelectButton("route.factionOp", x, y - 5, 126, DochiGameEditorText.translate("screen.dochi.condition_editor.faction"), route, "factionOp", ACTION_FACTION_OPS, "add");
			labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.editor.ui.id_name_bcf5c9")));
			addBox("route.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)), firstNonBlank(DialogueDocument.string(route, "faction", ""), DialogueDocument.string(route, "key", "")), 128);
			y += 28;
			labels.add(new Label(x, y, "Amount"));
			addBox("route.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(route, "amount", "0"), "0"), 16);
			return y + 32;
		}
		if ("tag".equals(type)) {
			addSelectButton("route.op", x, y - 5, 92, DochiGameEditorText.translate("dochi.editor.ui.op_1e5c03"), route, "op", ACTION_TAG_OPS, "add");
			labels.add(new Label(x + 112, y, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.key.tag")));
			addBox("route.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)), DialogueDocument.string(route, "key", ""), 256);
			return y + 32;
		}
		if ("advancement".equals(type)) {
			addSelectButton("route.advancementOp", x, y - 5, 128, DochiGameEditorText.translate("dochi.editor.ui.adv_9a7699"), route, "advancementOp", ACTION_ADVANCEMENT_OPS, "grant");
			labels.add(new Label(x + 146, y, DochiGameEditorText.translate("dochi.hud_maker.currency.id")));
			int findW = 58;
			int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8));
			addBox("route.advancement", x + 172, y - 4, boxW, firstNonBlank(DialogueDocument.string(route, "advancement", ""), DialogueDocument.string(route, "value", "")), 256);
			addPickerButton("route.advancement", x + 180 + boxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
			y += 28;
			labels.add(new Label(x, y, "Criterion"));
			addBox("route.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)), DialogueDocument.string(route, "criterion", ""), 128);
			return y + 32;
		}
		if ("gecko_animation".equals(type)) {
			labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip")));
			// The clip name is taken from "animation", then "clip", then "value", with "idle" as
			// the default.
			addBox("route.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)), firstNonBlank(DialogueDocument.string(route, "animation", ""), DialogueDocument.string(route, "clip", ""), DialogueDocument.string(route, "value", "idle")), 160);
			y += 28;
			addSelectButton("route.playback", x, y - 5, 150, tr("gecko_playback", "Playback"), route, "playback", ACTION_GECKO_PLAYBACK, "once");
			labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed")));
			// Speed and duration are shown as raw text without numeric filtering. Their defaults
			// are "1.0" and "120".
			addBox("route.speed", x + 216, y - 4, 72, DialogueDocument.string(route, "speed", "1.0"), 12);
			y += 28;
			labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks")));
			addBox("route.durationTicks", x + 104, y - 4, 84, DialogueDocument.string(route, "durationTicks", "120"), 8);
			return y + 32;
		}
		if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
			labels.add(new Label(x, y, "Quest"));
			int findW = 58;
			int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8));
			addBox("route.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(route, "quest", ""), 256);
			addPickerButton("route.quest", x + 58 + questBoxW, y - 5, findW, EditorControlStyle.findLabel(DochiGameEditorText.translate("dochi_rpg_maker.editor.shop.item_currency.find")));
			if ("ftb_task".equals(type)) {
				y += 28;
				labels.add(new Label(x, y, "Task"));
				addBox("route.task", x + 50, y - 4, 80, DialogueDocument.string(route, "task", "0"), 32);
			}
			return y + 32;
		}
		// Addon actions are tried as a target picker first, then as a JSON picker. A negative
		// result means the picker did not apply. If neither applies, only a help line is shown.
		int targetPickerY = addAddonActionTargetPicker(x, y, width, route, type);
		if (targetPickerY >= 0) return targetPickerY;
		int addonPickerY = addAddonActionJsonPicker(x, y, width, route, type, true);
		if (addonPickerY >= 0) return addonPickerY;
		labels.add(new Label(x, y, addonActionHelp(type), 0x8DB7FF));
		return y + 32;
	}

}
