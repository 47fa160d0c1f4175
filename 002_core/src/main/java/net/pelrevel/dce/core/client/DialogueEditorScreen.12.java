package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueActionPanel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * The default width of 1000 and height of 10 apply to every label; neither constructor
         * takes them.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            // Labels without an explicit colour use the standard light text colour.
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }

    }

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mx, double my) {
            // The bounds are inclusive on all four edges.
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        /**
         * Route rows have no delete hit area, so this never matches.
         */
        boolean deleteContains(double mx, double my) {
            return false;
        }
    }

    /**
     * Every old value is read before any key is removed below, so legacy fields can still seed the
     * new ones. The key falls back from key to tag to quest, and the value from value to amount.
     */
    private void syncCondition(JsonObject condition, String rowId) {
        String oldKey = firstNonBlank(
                DialogueDocument.string(condition, "key", ""),
                DialogueDocument.string(condition, "tag", ""),
                DialogueDocument.string(condition, "quest", ""));
        String oldValue = firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", ""));
        String oldTask = DialogueDocument.string(condition, "task", "0");
        // A value the user typed under rowId plus the field name wins over the stored one; the
        // stored value is only the fallback.
        String oldScope = DialogueConditionPanel.normalizeScope(fieldOr(rowId + ".scope", DialogueDocument.string(condition, "scope", "player")));
        String oldValueType = DialogueConditionPanel.normalizeValueType(fieldOr(rowId + ".valueType", DialogueDocument.string(condition, "valueType", "auto")));
        String type = normalizeConditionType(fieldOr(rowId + ".type", DialogueDocument.string(condition, "type", "tag")));
        String op = fieldOr(rowId + ".op", DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]));
        // Types without a built-in editor keep all their other fields untouched; only type, op,
        // key and, when needed, value are written.
        if (!DialogueConditionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(condition, "type", type);
            DialogueDocument.putString(condition, "op", op);
            DialogueDocument.putString(condition, "key", fieldOr(rowId + ".key", oldKey));
            if (conditionNeedsValue(type, op)) {
                DialogueDocument.putString(condition, "value", fieldOr(rowId + ".value", oldValue));
            }
            return;
        }
        // Built-in types drop every legacy key first, so switching type leaves no stale tag,
        // quest, task or amount behind.
        condition.remove("key");
        condition.remove("value");
        condition.remove("tag");
        condition.remove("quest");
        condition.remove("task");
        condition.remove("amount");
        DialogueDocument.putString(condition, "type", type);
        DialogueDocument.putString(condition, "op", op);
        DialogueDocument.putString(condition, "key", fieldOr(rowId + ".key", oldKey));
        if (conditionNeedsValue(type, op)) {
            // The default depends on type: stored data keeps free text, item defaults to 1 and
            // faction score to 0. For example, a blank item value is written as the integer 1.
            if ("cnpc_stored_data".equals(type)) {
                DialogueDocument.putString(condition, "value", fieldOr(rowId + ".value", oldValue));
            } else if ("item".equals(type)) {
                putInt(condition, "value", numericText(fieldOr(rowId + ".value", firstNonBlank(oldValue, "1")), "1"));
            } else if ("faction_score".equals(type)) {
                putInt(condition, "value", numericText(fieldOr(rowId + ".value", firstNonBlank(oldValue, "0")), "0"));
            } else if (isNumericComparison(op)) {
                DialogueDocument.putString(condition, "value", numberText(fieldOr(rowId + ".value", oldValue), "0"));
            } else {
                DialogueDocument.putString(condition, "value", fieldOr(rowId + ".value", oldValue));
            }
        } else {
            // Ops that take no value must not carry an old one.
            condition.remove("value");
        }
        // Scope and valueType belong only to cnpc_stored_data and are removed for every other
        // built-in type.
        if ("cnpc_stored_data".equals(type)) {
            DialogueDocument.putString(condition, "scope", oldScope);
            DialogueDocument.putString(condition, "valueType", oldValueType);
        } else {
            condition.remove("scope");
            condition.remove("valueType");
        }
        if ("ftb_task".equals(type)) {
            putInt(condition, "task", numericText(fieldOr(rowId + ".task", oldTask), "0"));
        }
        normalizeConditionForUi(condition);
    }

    /**
     * Adds the quest ID row, an optional objective row and the wrapped help text, and returns the
     * y where the next control may start.
     */
    private int addQuestActionFields(String rowId, int x, int y, int width, JsonObject action) {
        String questId = rowId + ".drmQuest";
        String questIdLabel = tr("dochi.dialogue.quest.id", "Quest ID");
        String find = tr("dochi.dialogue.quest.find", "Find");
        // The button is at least 48 wide, and the box is clamped to 80..320. For example, width
        // 300 with a 48 button gives a box of min(320, max(80, 300 - 48 - 8)) = 244.
        int buttonW = Math.max(48, font.width(find) + 16);
        labels.add(new Label(x, y, questIdLabel));
        int boxY = y + 14;
        int boxW = Math.min(320, Math.max(80, width - buttonW - 8));
        EditBox questField = addBox(questId, x, boxY, boxW, DialogueQuestAction.questId(action), 256);
        questField.setResponder(value -> {
            DialogueQuestAction.setQuestId(action, value);
            // Route summaries leave 20 px at the right and action summaries 42 px, which keeps
            // clear of the action row's delete area.
            if (rowId.equals("route")) {
                for (RouteRow row : routeRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 20, routeSummary(action));
                    }
                }
            } else {
                for (ActionRow row : actionRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 42, actionSummary(action));
                    }
                }
            }
        });
        questField.setHint(DochiGameEditorText.literal("pack_id:quest_id"));
        addButton(x + boxW + 8, boxY - 1, buttonW, EditorControlStyle.findLabel(find), btn -> {
            // Typed values are stored first, so the picker opens on the current quest ID and not a
            // stale one.
            syncVisibleFields();
            DrmQuestPickerScreen.open(this, DialogueQuestAction.questId(action), selected -> {
                DialogueQuestAction.setQuestId(action, selected);
                questField.setValue(selected);
            });
        });
        // Routes store their action under "actionType" and actions under "type".
        String actionType = DialogueDocument.string(action, rowId.equals("route") ? "actionType" : "type", "");
        String guide = addonActionHelp(actionType);
        int hintY = boxY + 28;
        if (DialogueQuestAction.objectiveAction(actionType)) {
            labels.add(new Label(x, hintY, tr("dochi.dialogue.quest.objective_id", "Objective ID")));
            int objectiveY = hintY + 14;
            EditBox objectiveField = addBox(rowId + ".drmObjective", x, objectiveY, boxW,
                    DialogueQuestAction.objectiveId(action), 256);
            objectiveField.setResponder(value -> DialogueQuestAction.setObjectiveId(action, value));
            addButton(x + boxW + 8, objectiveY - 1, buttonW, EditorControlStyle.findLabel(find), btn -> {
                syncVisibleFields();
                DrmQuestPickerScreen.openObjective(this, DialogueQuestAction.questId(action),
                        DialogueQuestAction.objectiveId(action), selected -> {
                            DialogueQuestAction.setObjectiveId(action, selected);
                            objectiveField.setValue(selected);
                        });
            });
            // An objective row pushes the help text down by another 42 px in total.
            hintY = objectiveY + 28;
        }
        // Wrapped help text, one label per rendered line
        for (FormattedCharSequence sequence : font.split(DochiGameEditorText.literal(guide), Math.max(80, width))) {
            final StringBuilder text = new StringBuilder();
            sequence.accept((i, style, codePoint) -> {
                text.appendCodePoint(codePoint);
                return true;
            });
            labels.add(new Label(x, hintY, text.toString(), 0x8DB7FF));
            // Each wrapped line advances 11 px: 9 for the text and 2 for the gap.
            hintY += 9 + 2;
        }
        return hintY + 12;
    }

    // The last text of a matching row holds its summary.
    private void updateQuestSummaryLabel(int rowX, int rowY, int width, String text) {
        for (FlowList list : completeLists.values()) {
            for (RowPaint paint : list.paints) {
                if (rowInt(paint.value, "x") == rowX && rowInt(paint.value, "y") == rowY && !paint.texts.isEmpty()) {
                    paint.texts.get(paint.texts.size() - 1).label().text = text;
                    remeasureCompleteRows(list);
                    return;
                }
            }
        }
    }

    /**
     * As in syncCondition, all old values are captured before the keys are stripped. Some fall
     * back through legacy fields: the item ID falls back to key and then to minecraft:stone, and
     * the animation to clip, then value, then idle.
     */
    private void syncRoute(JsonObject route) {
        String oldTarget = DialogueDocument.string(route, "goto", "");
        String oldValue = DialogueDocument.string(route, "value", "");
        String oldShop = firstNonBlank(DialogueDocument.string(route, "shop", ""), oldValue, "bound");
        String oldTeleporter = TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(route, "teleporter", ""), oldValue));
        String oldCommand = firstNonBlank(DialogueDocument.string(route, "command", ""), oldValue);
        String oldTagKey = DialogueDocument.string(route, "key", "");
        String oldTagOp = DialogueDocument.string(route, "op", "add");
        String oldQuest = DialogueDocument.string(route, "quest", "");
        String oldTask = DialogueDocument.string(route, "task", "0");
        String oldItemOp = DialogueDocument.string(route, "itemOp", "give");
        String oldItemId = firstNonBlank(DialogueDocument.string(route, "itemId", ""), oldTagKey, "minecraft:stone");
        String oldItemCount = DialogueDocument.string(route, "count", "1");
        String oldFactionOp = DialogueDocument.string(route, "factionOp", "add");
        String oldFaction = firstNonBlank(DialogueDocument.string(route, "faction", ""), oldTagKey);
        String oldFactionAmount = DialogueDocument.string(route, "amount", "0");
        String oldAdvancementOp = DialogueDocument.string(route, "advancementOp", "grant");
        String oldAdvancement = firstNonBlank(DialogueDocument.string(route, "advancement", ""), oldValue);
        String oldCriterion = DialogueDocument.string(route, "criterion", "");
        String oldAnimation = firstNonBlank(DialogueDocument.string(route, "animation", ""), DialogueDocument.string(route, "clip", ""), firstNonBlank(oldValue, "idle"));
        String oldPlayback = DialogueDocument.string(route, "playback", "once");
        String oldSpeed = DialogueDocument.string(route, "speed", "1.0");
        String oldDurationTicks = DialogueDocument.string(route, "durationTicks", "120");
        String mode = fieldOr("route.mode", DialogueDocument.string(route, "mode", "and"));
        String type = normalizeActionType(fieldOr("route.actionType", DialogueDocument.string(route, "actionType", "goto")));
        // Any mode other than "or", ignoring case, is stored as "and".
        DialogueDocument.putString(route, "mode", "or".equalsIgnoreCase(mode) ? "or" : "and");
        DialogueDocument.putString(route, "actionType", type);
        // Quest actions keep every other field and return before the strip below.
        if (DialogueQuestAction.editable(type)) {
            DialogueQuestAction.setQuestId(route, fieldOr("route.drmQuest", DialogueQuestAction.questId(route)));
            if (DialogueQuestAction.objectiveAction(type)) {
                DialogueQuestAction.setObjectiveId(route, fieldOr("route.drmObjective",
                        DialogueQuestAction.objectiveId(route)));
            }
            return;
        }
        // Types without a built-in editor keep all fields; only mode and actionType are rewritten.
        if (!DialogueActionPanel.isBuiltInEditorType(type)) {
            return;
        }
        // This clears every field any built-in type may write, so only the chosen type's fields
        // remain.
        route.remove("goto");
        route.remove("linkMode");
        route.remove("filePath");
        route.remove("command");
        route.remove("key");
        route.remove("op");
        route.remove("storeOp");
        route.remove("moneyOp");
        route.remove("itemOp");
        route.remove("itemId");
        route.remove("count");
        route.remove("factionOp");
        route.remove("faction");
        route.remove("advancementOp");
        route.remove("advancement");
        route.remove("criterion");
        route.remove("amount");
        route.remove("quest");
        route.remove("task");
        route.remove("scriptCall");
        route.remove("jsSubPath");
        route.remove("jsFileName");
        route.remove("jsPath");
        route.remove("shop");
        route.remove("teleporter");
        route.remove("value");
        route.remove("animation");
        route.remove("clip");
        route.remove("playback");
        route.remove("speed");
        route.remove("durationTicks");
        if ("goto".equals(type)) {
            // Both goto and gecko_animation force an internal link.
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", oldTarget));
        } else if ("command".equals(type)) {
            String command = fieldOr("route.command", oldCommand);
            DialogueDocument.putString(route, "command", command);
            // Command, shop and teleporter mirror their main field into "value" as well.
            DialogueDocument.putString(route, "value", command);
        } else if ("go_shop".equals(type)) {
            // A blank shop field still resolves to "bound".
            String shop = firstNonBlank(fieldOr("route.shop", oldShop), "bound");
            DialogueDocument.putString(route, "shop", shop);
            DialogueDocument.putString(route, "value", shop);
        } else if ("go_teleporter".equals(type)) {
            String teleporter = TeleporterDocument.resolveSetPath(fieldOr("route.teleporter", oldTeleporter));
            DialogueDocument.putString(route, "teleporter", teleporter);
            DialogueDocument.putString(route, "value", teleporter);
        } else if ("item".equals(type)) {
            DialogueDocument.putString(route, "itemOp", fieldOr("route.itemOp", oldItemOp));
            DialogueDocument.putString(route, "itemId", fieldOr("route.itemId", oldItemId));
            putInt(route, "count", fieldOr("route.count", oldItemCount));
        } else if ("faction_score".equals(type)) {
            DialogueDocument.putString(route, "factionOp", fieldOr("route.factionOp", oldFactionOp));
            DialogueDocument.putString(route, "faction", fieldOr("route.faction", oldFaction));
            putInt(route, "amount", fieldOr("route.amount", oldFactionAmount));
        } else if ("tag".equals(type)) {
            DialogueDocument.putString(route, "op", fieldOr("route.op", oldTagOp));
            DialogueDocument.putString(route, "key", fieldOr("route.key", oldTagKey));
        } else if ("advancement".equals(type)) {
            DialogueDocument.putString(route, "advancementOp", fieldOr("route.advancementOp", oldAdvancementOp));
            DialogueDocument.putString(route, "advancement", fieldOr("route.advancement", oldAdvancement));
            DialogueDocument.putString(route, "criterion", fieldOr("route.criterion", oldCriterion));
        } else if ("gecko_animation".equals(type)) {
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", oldTarget));
            DialogueDocument.putString(route, "animation", fieldOr("route.animation", oldAnimation));
            DialogueDocument.putString(route, "playback", fieldOr("route.playback", oldPlayback));
            putNumberOrString(route, "speed", fieldOr("route.speed", oldSpeed));
            putInt(route, "durationTicks", fieldOr("route.durationTicks", oldDurationTicks));
        } else if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            DialogueDocument.putString(route, "quest", fieldOr("route.quest", oldQuest));
            if ("ftb_task".equals(type)) {
                putInt(route, "task", fieldOr("route.task", oldTask));
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        boolean deleteContains(double mx, double my) {
            // The delete hit area is a 16 by 16 square: from 22 to 6 px inside the right edge, and
            // from 5 to 21 px below the top.
            return mx >= x + width - 22 && mx <= x + width - 6 && my >= y + 5 && my <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private final class RowPaint {
        final Object value;
        final int sourceX;
        final int sourceY;
        final int sourceW;
        final int sourceH;
        final List<RowText> texts = new ArrayList<>();
        final List<RowControl> controls = new ArrayList<>();
        int height;

        RowPaint(Object value) {
            this.value = value;
            sourceX = rowInt(value, "x");
            sourceY = rowInt(value, "y");
            sourceW = rowInt(value, "width");
            sourceH = rowInt(value, "height");
        }
    }
}
