/*
 * Edits one group of dialogue conditions held as JSON, with a toolbar, a reorderable and checkable
 * list of conditions, and a form for the selected condition. build lays out and registers every
 * widget through the supplied consumer. Edits that change layout call the rebuild callback, and
 * plain text fields write straight into the condition's JSON object. render refreshes the list
 * entries from the model on every frame and draws the captions that build queued. Mouse input goes
 * to the row list first, and only then selects a row.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.badge.BadgeConditions;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class EditorConditionPanel {
    /**
     * Text drawn by render rather than registered as a widget; build clears and refills the list
     * each time it lays out.
     */
    private record Caption(Component text, int x, int y, int width) {}
    private DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(new JsonObject());
    private final DrmLabelList rows = new DrmLabelList();
    private final List<Caption> captions = new ArrayList<>();
    /**
     * conditionLimit caps how many conditions add and drag-reorder allow; limit keeps it between 1
     * and 128.
     */
    private int x, y, width, height, listWidth, listY, listHeight, conditionLimit = 128;
    private boolean stacked;
    /**
     * Clamps to 1..128, so 0 becomes 1 and 500 becomes 128.
     */
    void limit(int value) { conditionLimit = Math.max(1, Math.min(value, 128)); }
    private int stackThreshold = 480;
    void stackThreshold(int value) { stackThreshold = value; }
    void cancelDrag() { rows.cancelDrag(); }
    private double listHeightFraction = 1;
    /**
     * Clamped to 0.5..1; a value of 0.75 gives the list three quarters of its available height.
     */
    void listHeightFraction(double value) { listHeightFraction = Math.max(0.5, Math.min(1, value)); }
    private Font font;
    /**
     * Set by build; it is called after any change that needs the widgets laid out again.
     */
    private Runnable rebuild = () -> {};
    /**
     * Replaces the model and clears the row checks and list state, so checks cannot carry over to
     * another group.
     */
    void load(JsonObject group) { model = new DialogueConditionGroupEditorModel(group); rows.clearChecks(); rows.reset(); }
    JsonObject result() { return model.result(); }
    void build(Screen owner, Font font, int x, int y, int width, int height, int screenW, int screenH, double scale,
               java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> register, Runnable rebuild, Runnable beforePicker) {
        this.font = font;
        this.x = x; this.y = y; this.width = width; this.height = height; this.rebuild = rebuild; captions.clear();
        // Below stackThreshold the details sit under the list; otherwise they sit to its right.
        stacked = width < stackThreshold;
        // When side by side, the list takes width/3 clamped to 160..230, so 600 gives 200 and 900
        // gives 230.
        listWidth = stacked ? width : Math.min(230, Math.max(160, width / 3));
        Flow toolbar = new Flow(x, y, width);
        Component enabledLabel = tr("dochi.editor.form.enabled");
        Cell enabled = toolbar.place(font.width(enabledLabel) + 8 + 36);
        register.accept(DrmEditorUi.compactSwitchButton(enabled.x(), enabled.y(), enabled.width(), enabledLabel, model::enabled,
                b -> { model.setEnabled(!model.enabled()); rebuild.run(); }));
        Cell mode = toolbar.place(choiceWidth(model.mode(), ""));
        choice(owner, register, mode.x(), mode.y(), mode.width(), model.mode(), new String[] {"and", "or"}, model::setMode, screenW, screenH, scale, "");
        Component addLabel = tr("screen.dochi.condition_editor.add");
        Component deleteLabel = tr("dochi.common.delete");
        Cell addCell = toolbar.place(DrmEditorUi.contentButtonWidth(width, addLabel));
        // The limit is checked again at click time; rebuild runs anyway so the button's active
        // state refreshes.
        Button add = DrmEditorUi.contentButton(addCell.x(), addCell.y(), addCell.width(), 20, addLabel, b -> { if (model.size() < conditionLimit) model.add(); rebuild.run(); });
        add.active = model.size() < conditionLimit;
        register.accept(add);
        Cell deleteCell = toolbar.place(DrmEditorUi.contentButtonWidth(width, deleteLabel));
        Button delete = DrmEditorUi.contentButton(deleteCell.x(), deleteCell.y(), deleteCell.width(), 20, deleteLabel, b ->
        { for (int index = model.size() - 1; index >= 0; index--) if (rows.checked(index)) { model.select(index); model.removeSelected(); } rows.clearChecks(); rebuild.run(); });
        delete.active = rows.anyChecked();
        register.accept(delete);
        int headerBottom = y + toolbar.height();
        listY = headerBottom + 28;
        JsonObject c = model.selected();
        // With no selection, "tag" and "has" stand in only to size the detail layout.
        String type = c == null ? "tag" : DialogueConditionPanel.normalizeType(DialogueDocument.string(c, "type", "tag")), op = c == null ? "has" : DialogueDocument.string(c, "op", "has");
        int dx = stacked ? x : x + listWidth + 16, dw = stacked ? width : Math.min(340, width - listWidth - 16);
        Component typeCaption = tr("screen.dochi.condition_editor.type"), opCaption = tr("screen.dochi.condition_editor.operator");
        int typeLabelW = font.width(typeCaption) + 8, opLabelW = font.width(opCaption) + 8;
        int typeWidth = choiceWidth(type, "type"), opWidth = choiceWidth(op, "op");
        // Top is 0, so cell y values are offsets and are added to cy when placed.
        Flow details = new Flow(dx, 0, dw);
        Cell typeCell = details.place(typeLabelW + typeWidth), opCell = details.place(opLabelW + opWidth);
        boolean hasValue = type.equals("ftb_task") || DialogueConditionPanel.needsValue(type, op), hasScope = DialogueConditionPanel.needsScope(type), hasValueType = DialogueConditionPanel.needsValueType(type, op);
        // One flow height plus 8, and 28 per field row, for example 20 + 8 + 28*2 = 84 with only a
        // value row.
        int detailHeight = c == null ? 0 : details.height() + 8 + 28 * (1 + (hasValue ? 1 : 0) + (hasScope ? 1 : 0) + (hasValueType ? 1 : 0));
        // In stacked mode the detail form's height is taken from the list's share first; the
        // result is never below 48.
        int availableListHeight = Math.max(48, height - (listY - y) - (stacked && c != null ? detailHeight + 16 : 0));
        listHeight = Math.max(48, (int) Math.floor(availableListHeight * listHeightFraction));
        // Stacked space the list leaves unused is spread as extra gap, for example 200 available
        // at 0.75 gives list 150, extra 50, two field rows, gap 8 + 50/4 = 20.
        int extraDetailSpace = stacked ? availableListHeight - listHeight : 0, fieldRows = 1 + (hasValue ? 1 : 0) + (hasScope ? 1 : 0) + (hasValueType ? 1 : 0), detailGap = 8 + extraDetailSpace / (fieldRows + 2);
        rows.dragReorder(true);
        rows.editing("drm.conditions", model.conditions().asList(),
                () -> {}, values -> { JsonObject active = model.selected(); model.conditions().asList().clear(); values.forEach(model.conditions()::add); int selected = 0; for (int i = 0; i < model.size(); i++) if (model.conditionAt(i) == active) { selected = i; break; } model.select(selected); rebuild.run(); }, conditionLimit);
        configure();
        rows.bind(owner, register, typeCaption, index -> { model.select(index); rebuild.run(); });
        // Without a selected condition only the toolbar and list exist.
        if (c == null) return;
        // Stacked forms start below the list and pick up the extra gap; side-by-side forms start
        // just under the toolbar.
        int cy = stacked ? listY + listHeight + 16 + Math.max(0, detailGap - 8) : headerBottom + 10;
        caption(typeCaption, typeCell.x(), cy + typeCell.y() + 6, typeLabelW - 8);
        choice(owner, register, typeCell.x() + typeLabelW, cy + typeCell.y(), typeWidth, type, DialogueConditionPanel.typeValues(QuestCompatClientService.isLoaded()), model::setSelectedType, screenW, screenH, scale, "type");
        caption(opCaption, opCell.x(), cy + opCell.y() + 6, opLabelW - 8);
        choice(owner, register, opCell.x() + opLabelW, cy + opCell.y(), opWidth, op, DialogueConditionPanel.opsFor(type), model::setSelectedOperator, screenW, screenH, scale, "op");
        // The JSON property holding the key depends on the type; the read below falls back to the
        // generic "key" property.
        String keyName = switch (type) { case "ftb", "ftb_task" -> "quest"; case "advancement" -> "advancement"; case "faction_score" -> "faction"; default -> "key"; };
        String key = DialogueDocument.string(c, keyName, DialogueDocument.string(c, "key", ""));
        String captionKey = switch (type) {
            case "ftb", "ftb_task" -> "quest"; case "item" -> "item_id"; case "advancement" -> "advancement"; case "faction_score" -> "faction"; default -> "key"; };
        Component keyCaption = tr("screen.dochi.condition_editor." + captionKey);
        int labelW = Math.max(48, font.width(keyCaption) + 8);
        // Label column fits the widest caption, at least 48 px, and is capped below at half the
        // detail width.
        for (String label : List.of("value", "scope", "value_type")) labelW = Math.max(labelW, font.width(tr(label.equals("value") ? "screen.dochi.condition_editor.value" : "screen.dochi.condition." + label)) + 8);
        labelW = Math.min(labelW, Math.max(48, dw / 2));
        int next = cy + details.height() + detailGap;
        // Item, quest and badge types get a picker button, so 30 px is kept free beside the key
        // field.
        boolean hasFind = type.equals("item") || type.startsWith("ftb") || BadgeConditions.TYPES.contains(type);
        int fieldW = Math.min(260, dw - labelW - (hasFind ? 30 : 0));
        caption(keyCaption, dx, next + 5, labelW - 8); field(register, dx + labelW, next, fieldW, key, c, keyName);
        // The picker writes its choice into the same property the key field edits; badge count and
        // set-complete types pick a set, trophy_owned picks a trophy, other badge types pick a
        // badge.
        if (hasFind) { int findY = next; register.accept(EditorControlUi.findButton(dx + labelW + fieldW + 6, findY, tr("screen.dochi.condition_editor.find"), b -> { beforePicker.run(); Consumer<String> accept = v -> { c.addProperty(keyName, v); rebuild.run(); }; if (BadgeConditions.TYPES.contains(type)) BadgeClient.openPicker(owner, key, type.equals("cobble_npc:badge_count") || type.equals("cobble_npc:badge_set_complete") ? "set" : type.equals("cobble_npc:trophy_owned") ? "trophy" : "badge", accept); else if (type.equals("item")) DochiRpgMakerClientApi.openItemPicker(owner, key, accept); else QuestCompatClientService.openQuestPicker(owner, key, accept); })); }
        next += 20 + detailGap;
        // Quest task conditions always show this row and store it under "task" instead of "value",
        // both defaulting to "0".
        if (hasValue) { String valueKey = type.equals("ftb_task") ? "task" : "value"; caption(tr("screen.dochi.condition_editor." + (type.equals("ftb_task") ? "task" : "value")), dx, next + 5, labelW - 8); field(register, dx + labelW, next, Math.min(180, dw - labelW), DialogueDocument.string(c, valueKey, "0"), c, valueKey); next += 20 + detailGap; }
        if (hasScope) { caption(tr("screen.dochi.condition.scope"), dx, next + 5, labelW - 8); String value = DialogueDocument.string(c, "scope", "player"); choice(owner, register, dx + labelW, next, Math.min(dw - labelW, choiceWidth(value, "scope")), value, DialogueConditionPanel.scopeValues(type), v -> c.addProperty("scope", v), screenW, screenH, scale, "scope"); next += 20 + detailGap; }
        if (hasValueType) { caption(tr("screen.dochi.condition.value_type"), dx, next + 5, labelW - 8); String value = DialogueDocument.string(c, "valueType", "auto"); choice(owner, register, dx + labelW, next, Math.min(dw - labelW, choiceWidth(value, "value_type")), value, DialogueConditionPanel.valueTypeValues(type), v -> c.addProperty("valueType", v), screenW, screenH, scale, "value_type"); }
    }

    /**
     * Natural label width plus 22 for padding; labels with inner spaces are capped at 136 so they
     * can wrap, and no result is below 48.
     */
    private int choiceWidth(String value, String role) {
        Component label = choiceLabel(value, role);
        int natural = font.width(label) + 22;
        return Math.max(48, label.getString().strip().codePoints().anyMatch(Character::isWhitespace) ? Math.min(136, natural) : natural);
    }

    private record Cell(int x, int y, int width) {}

    // Places cells left to right, wrapping onto a new row when the width is exceeded.
    private static final class Flow {
        private final int left, top, width; private int x, y;
        Flow(int x, int y, int width) { left = x; top = y; this.width = width; this.x = x; this.y = y; }
        Cell place(int naturalWidth) {
            int w = Math.min(width, naturalWidth);
            // Only wraps when the row already has a cell, so a too-wide first cell stays on its
            // row.
            if (x > left && x + w > left + width) { x = left; y += 26; }
            Cell cell = new Cell(x, y, w); x += w + 6;
            return cell;
        }
        /**
         * For two rows from top 0 this is 26 + 20 = 46.
         */
        int height() { return y - top + 20; }
    }

    /**
     * Called from build and from every render, so the list text follows edits that text fields
     * make without a rebuild.
     */
    private void configure() {
        List<DrmLabelList.Entry> entries = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            JsonObject c = model.conditionAt(i);
            // The displayed key tries "key", then "advancement", "faction" and "quest".
            String type = DialogueDocument.string(c, "type", "tag"), key = DialogueDocument.string(c, "key", DialogueDocument.string(c, "advancement", DialogueDocument.string(c, "faction", DialogueDocument.string(c, "quest", ""))));
            entries.add(new DrmLabelList.Entry(typeLabel(type),
                    operatorLabel(DialogueDocument.string(c, "op", "")).copy().append(" " + key), ItemStack.EMPTY, true));
        }
        rows.editChecks(model.conditions().asList(), rebuild); rows.entries(entries); rows.bounds(font, x, listY, listWidth, listHeight);
    }

    private void caption(Component text, int x, int y, int width) { captions.add(new Caption(text, x, y, width)); }
    /**
     * The responder writes each keystroke into the condition without rebuilding; 512 characters at
     * most.
     */
    private void field(java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> register, int x, int y, int width, String value, JsonObject c, String key) { EditBox field = DrmEditorUi.textField(font, x, y, width, 18, tr("screen.dochi.condition_editor." + key)); field.setMaxLength(512); field.setValue(value); field.setResponder(v -> c.addProperty(key, v)); register.accept(field); }
    /**
     * The button starts 8 px left of x and is 8 px wider; picking an option applies the change and
     * then rebuilds.
     */
    private void choice(Screen owner, java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> register, int x, int y, int width, String value, String[] values, java.util.function.Consumer<String> change, int sw, int sh, double scale, String role) { register.accept(DrmEditorUi.choiceRow(x - 8, y, width + 8, 0, Component.empty(), choiceLabel(value, role), b -> EditorChoiceMenu.open(owner, font, java.util.Arrays.stream(values).map(v -> new EditorChoiceMenu.Option(v, choiceLabel(v, role).getString())).toList(), value, sw, sh, scale, v -> { change.accept(v); rebuild.run(); }))); }

    /**
     * The and/or check comes before the operator lookup, so the group mode toolbar gets its own
     * labels.
     */
    private static Component choiceLabel(String value, String role) {
        if (role.equals("type")) return typeLabel(value);
        if (role.equals("scope") || role.equals("value_type")) return tr("screen.dochi.condition." + role + "." + value);
        if (value.equals("and")) return tr("screen.cobble_npc.trainer.advanced.condition_mode.and");
        if (value.equals("or")) return tr("screen.cobble_npc.trainer.advanced.condition_mode.or");
        if (role.equals("op")) return operatorLabel(value);
        return Component.literal(value);
    }
    private static Component operatorLabel(String op) {
        // Symbols become letters for the lookup key, so ">=" looks up "rule_op.ge" and "!=" looks
        // up "rule_op.ne".
        String key = "screen.cobble_npc.trainer.advanced.rule_op." + op.replace('>', 'g').replace('<', 'l').replace('=', 'e').replace('!', 'n');
        if (I18n.exists(key)) return tr(key);
        key = "screen.dochi.condition.operator." + op;
        // Falls back to the shared operator key, then to the raw symbol.
        return I18n.exists(key) ? tr(key) : Component.literal(op);
    }
    private static Component typeLabel(String type) {
        String key = type.equals("cnpc_stored_data") ? "screen.dochi.condition.cnpc_stored_data" : "screen.cobble_npc.trainer.advanced.rule_type." + type;
        // Without a translation, uses the registered condition's label, translated if it is a key,
        // else the raw type.
        if (I18n.exists(key)) return tr(key); return DialogueConditionRegistry.find(type).map(d -> I18n.exists(d.label()) ? tr(d.label()) : (Component) Component.literal(d.label())).orElse(Component.literal(type));
    }
    /**
     * The divider and empty-list message are drawn here because build registers no widget for
     * them.
     */
    void render(GuiGraphics g, int mx, int my) { configure(); rows.draw(g, font, model.selectedIndex(), mx, my); if (!stacked) DrmEditorUi.verticalDivider(g, x + listWidth + 8, listY - 20, Math.max(1, y + height - listY + 20)); for (Caption c : captions) DrmLabelFlow.draw(g, font, c.text(), c.x(), c.y(), c.width(), DrmEditorUi.textColor()); if (model.size() == 0) DrmLabelFlow.draw(g, font, tr("screen.dochi.condition_editor.empty"), x + 8, listY + 30, listWidth - 16, DrmEditorUi.mutedTextColor()); }
    /**
     * The list handles its own clicks such as checks and drags first; a left click on a row then
     * selects it.
     */
    boolean click(double x, double y, int button) { if (rows.click(x, y, button)) return true; int index = rows.at(x, y); if (button == 0 && index >= 0) { model.select(index); rebuild.run(); return true; } return false; }
    boolean wheel(double x, double y, double amount) { return rows.wheel(x, y, amount); }
    boolean drag(double x, double y, int button) { return rows.drag(x, y, button); }
    boolean release(int button) { return rows.release(button); }
    private static Component tr(String key) { return Component.translatable(key); }
}
