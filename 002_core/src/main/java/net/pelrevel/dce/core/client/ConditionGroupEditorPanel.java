/*
 * Builds and runs the editor panel for one condition group. It has a header row with an enabled
 * switch, an and/or mode choice, and add and delete buttons. Below that sit a checkable,
 * scrollable list of conditions and a detail form for the selected condition. After load, build
 * recreates every widget and caption from the model and hands each widget to the caller's register
 * callback. Each edit goes through mutate, which asks beforeChange, changes the model, reports
 * result() through changed and, for structural edits, runs the rebuild callback. Check marks are
 * held by identity of the condition JSON objects, and keyboard input reaches the panel through an
 * invisible FocusWidget over the list.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.narration.NarrationElementOutput;

@Environment(EnvType.CLIENT)
final class ConditionGroupEditorPanel {
    /**
     * Starts with an empty group, so result and render work before the first load.
     */
    private DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(new JsonObject());
    private final EditorLabelList rows = new EditorLabelList().wrapped(true).rowMetrics(32, 3);
    /**
     * The set is keyed by identity, not equals, so two conditions with the same content can be
     * checked separately. Entries for removed conditions must be pruned, which the delete action
     * does.
     */
    private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Widgets created by the latest build. Render draws them in this order and click tries them in
     * this order.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<Caption> captions = new ArrayList<>();
    private Screen owner;
    private FocusWidget focusWidget;
    /**
     * Set before rebuild runs so that the next build moves screen focus to its fresh FocusWidget.
     * Build clears the flag once it has been used.
     */
    private boolean focusRequested;
    private Font font;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * The list area computed by build. It is read by configureRows, render, click and the
     * FocusWidget constructor.
     */
    private int listY;
    private int listHeight;
    /**
     * Until build supplies real callbacks, mutate still applies changes, because beforeChange
     * allows them, but reports nothing and rebuilds nothing.
     */
    private Runnable rebuild = () -> {};
    private BooleanSupplier beforeChange = () -> true;
    private Consumer<JsonObject> changed = value -> {};
    private int screenWidth;
    private int screenHeight;
    private double scale;

    /**
     * Check marks point at objects of the previous group, so they are cleared with the model. Call
     * build afterwards to recreate widgets for the new group.
     */
    void load(JsonObject group) {
        model = new DialogueConditionGroupEditorModel(group);
        checked.clear();
        rows.reset();
    }

    JsonObject result() {
        return model.result();
    }

    /**
     * Lays out the header with a Flow, then the list area, then the detail form when a condition
     * is selected. Widgets from an earlier build are dropped only from this panel's own lists, not
     * from wherever register put them.
     */
    void build(Screen owner, Font font, int x, int y, int width, int height,
               int screenWidth, int screenHeight, double scale, Consumer<AbstractWidget> register,
               Runnable rebuild, BooleanSupplier beforeChange, Consumer<JsonObject> changed) {
        this.owner = owner;
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.scale = scale;
        this.rebuild = rebuild;
        this.beforeChange = beforeChange;
        this.changed = changed;
        widgets.clear();
        captions.clear();
        Flow flow = new Flow(x, y, width);
        Component enabledLabel = tr("dochi.editor.form.enabled");
        // The switch gets the label width plus 44 pixels for its drawn toggle.
        Cell enabledCell = flow.place(font.width(enabledLabel) + 44);
        add(register, control(enabledCell.x(), enabledCell.y(), enabledCell.width(), enabledLabel,
                EditorFormStyle.Role.SWITCH, model::enabled,
                () -> mutate(() -> model.setEnabled(!model.enabled()), true)));
        String mode = model.mode();
        Cell modeCell = flow.place(choiceWidth(modeLabel(mode)));
        addChoice(register, modeCell.x(), modeCell.y(), modeCell.width(), modeLabel(mode),
                List.of("and", "or"), mode, ConditionGroupEditorPanel::modeLabel, value -> model.setMode(value));
        // Creates two buttons in turn: first add, then delete.
        for (boolean remove : new boolean[]{false, true}) {
            Component text = tr(remove ? "dochi.common.delete" : "screen.dochi.condition_editor.add");
            Cell cell = flow.place(Math.max(48, font.width(text) + 20));
            Button button = control(cell.x(), cell.y(), cell.width(), text,
                    EditorFormStyle.Role.ACTION, () -> false,
                    () -> mutate(() -> {
                        // Delete walks from the last index down, so removing one condition never
                        // shifts an index the loop has yet to visit. Each removal selects the
                        // condition first and then removes the selection.
                        if (!remove) model.add();
                        else for (int index = model.size() - 1; index >= 0; index--) {
                            if (checked.contains(model.conditionAt(index))) {
                                model.select(index);
                                model.removeSelected();
                            }
                        }
                        // After adding or deleting, drops check marks for objects that are no
                        // longer in the model, comparing by identity.
                        Set<JsonElement> remaining = Collections.newSetFromMap(new IdentityHashMap<>());
                        remaining.addAll(model.conditions().asList());
                        checked.retainAll(remaining);
                    }, true));
            // Delete is enabled only while something is checked. Add is disabled once the group
            // holds 128 conditions.
            button.active = remove ? !checked.isEmpty() : model.size() < 128;
            add(register, button);
        }
        int headerBottom = y + flow.height();
        // The 26-pixel gap leaves room for the select-all strip that render and click place at
        // listY - 22.
        listY = headerBottom + 26;
        JsonObject selected = model.selected();
        // With nothing selected, the defaults tag and has only size cells that are never shown,
        // because detailHeight is 0.
        String type = selected == null ? "tag"
                : DialogueConditionPanel.normalizeType(DialogueDocument.string(selected, "type", "tag"));
        String operator = selected == null ? "has" : DialogueDocument.string(selected, "op", "has");
        // ftb_task always shows a second row, for its task field.
        boolean value = type.equals("ftb_task") || DialogueConditionPanel.needsValue(type, operator);
        boolean scope = DialogueConditionPanel.needsScope(type);
        boolean valueType = DialogueConditionPanel.needsValueType(type, operator);
        // The detail flow starts at 0, so its cell y values are offsets that are later added to
        // detailY.
        Flow detail = new Flow(x, 0, width);
        Component typeLabel = tr("screen.dochi.condition_editor.type");
        Component operatorLabel = tr("screen.dochi.condition_editor.operator");
        int typeLabelWidth = font.width(typeLabel) + 8;
        int operatorLabelWidth = font.width(operatorLabel) + 8;
        Cell typeCell = detail.place(typeLabelWidth + choiceWidth(typeLabel(type)));
        Cell operatorCell = detail.place(operatorLabelWidth + choiceWidth(operatorLabel(operator)));
        // One row for the target field, plus one for each optional value, scope and value-type
        // row.
        int rowCount = 1 + (value ? 1 : 0) + (scope ? 1 : 0) + (valueType ? 1 : 0);
        int detailHeight = selected == null ? 0
                : detail.height() + 8
                + rowCount * 28;
        // Example with height 300, header on one row (listY - y = 46) and a selection with
        // rowCount 1: detailHeight = 20 + 8 + 28 = 56, so available = 300 - 46 - 56 - 16 = 182.
        // Then listHeight = floor(145.6) = 145 and detailGap = 8 + 37 / 3 = 20.
        int available = Math.max(48, height - (listY - y) - detailHeight - 16);
        listHeight = Math.max(48, (int) Math.floor(available * 0.80D));
        // The 20% left over after the list is spread over rowCount + 2 gaps, with a floor of 8
        // each.
        int detailGap = 8
                + (available - listHeight) / (rowCount + 2);
        configureRows();
        // The FocusWidget constructor reads listY and listHeight, so it must be created after they
        // are computed.
        focusWidget = new FocusWidget();
        add(register, focusWidget);
        // Keeps keyboard focus on the list across rebuilds that a list click or key press
        // triggered.
        if (focusRequested) {
            owner.setFocused(focusWidget);
            focusRequested = false;
        }
        if (selected == null) return;
        // The detail block starts 16 pixels below the list, plus the gap, less 8.
        int detailY = listY + listHeight + 16 + detailGap - 8;
        // Captions sit 5 pixels lower so their text lines up inside the 20-pixel-high controls
        // beside them.
        caption(typeLabel, typeCell.x(),
                detailY + typeCell.y() + 5, typeLabelWidth - 8);
        addChoice(register, typeCell.x() + typeLabelWidth, detailY + typeCell.y(),
                typeCell.width() - typeLabelWidth, typeLabel(type),
                Arrays.asList(DialogueConditionPanel.typeValues(QuestCompatClientService.isLoaded())), type,
                ConditionGroupEditorPanel::typeLabel, model::setSelectedType);
        caption(operatorLabel, operatorCell.x(),
                detailY + operatorCell.y() + 5,
                operatorLabelWidth - 8);
        addChoice(register, operatorCell.x() + operatorLabelWidth, detailY + operatorCell.y(),
                operatorCell.width() - operatorLabelWidth, operatorLabel(operator),
                Arrays.asList(DialogueConditionPanel.opsFor(type)), operator, ConditionGroupEditorPanel::operatorLabel,
                model::setSelectedOperator);
        int rowY = detailY + detail.height() + detailGap;
        // valueKey names the JSON property that holds the target. captionKey differs only for
        // item, whose id stays under "key" but is captioned item_id.
        String valueKey = switch (type) {
            case "faction_score" -> "faction";
            case "scoreboard" -> "objective";
            case "advancement" -> "advancement";
            case "ftb", "ftb_task" -> "quest";
            default -> "key";
        };
        String captionKey = switch (type) {
            case "item" -> "item_id";
            case "faction_score" -> "faction";
            case "scoreboard" -> "objective";
            case "advancement" -> "advancement";
            case "ftb", "ftb_task" -> "quest";
            default -> "key";
        };
        // Targeted types get a Find button. The text field loses 30 pixels so the 24-pixel button
        // at the right edge fits.
        boolean targeted = ConditionTargetPickerRegistry.has(type)
                || Set.of("item", "faction_score", "advancement", "ftb", "ftb_task").contains(type);
        int labelWidth = Math.min(Math.max(56,
                font.width(tr("screen.dochi.condition_editor." + captionKey))
                        + 8), Math.max(56, width / 2));
        field(register, x, rowY, width, labelWidth, tr("screen.dochi.condition_editor." + captionKey),
                selected, valueKey, targeted ? 30 : 0);
        if (targeted) add(register, EditorControlUi.findButton(x + width - 24, rowY,
                tr("screen.dochi.condition_editor.find"), button -> {
                    // Find honors beforeChange before opening any picker.
                    if (!beforeChange.getAsBoolean()) return;
                    // When valueKey is missing, the current value falls back to the "key"
                    // property, then to empty.
                    String current = DialogueDocument.string(selected, valueKey,
                            DialogueDocument.string(selected, "key", ""));
                    Consumer<String> apply = value2 -> mutate(() -> selected.addProperty(valueKey, value2), true);
                    // When a registered picker for the type returns true, the built-in pickers are
                    // skipped.
                    if (ConditionTargetPickerRegistry.open(type, owner, current, apply)) return;
                    switch (type) {
                        case "item" -> ConditionItemPicker.open(owner, current, apply);
                        case "ftb", "ftb_task" -> QuestCompatClientService.openQuestPicker(owner, current, apply);
                        case "faction_score" -> SearchableIdPickerScreen.open(owner, tr("screen.dochi.condition_editor.faction"),
                                CustomNpcFactionCatalog.entries().stream()
                                        .map(entry -> new SearchableIdPickerScreen.Entry(String.valueOf(entry.id()), entry.name()))
                                        .toList(), current, apply);
                        case "advancement" -> SearchableIdPickerScreen.open(owner, tr("screen.dochi.condition_editor.advancement"),
                                Arrays.stream(EditorValueProvider.advancementIds())
                                        .map(id -> new SearchableIdPickerScreen.Entry(id, id)).toList(), current, apply);
                        default -> {
                        }
                    }
                }));
        // Each form row advances by the 20-pixel control height plus the gap.
        rowY += 20 + detailGap;
        if (value) {
            String valueField = type.equals("ftb_task") ? "task" : "value";
            field(register, x, rowY, width, labelWidth,
                    tr("screen.dochi.condition_editor." + valueField), selected, valueField, 0);
            rowY += 20 + detailGap;
        }
        if (scope) {
            caption(tr("screen.dochi.condition.scope"), x,
                    rowY + 5,
                    labelWidth - 8);
            // Scope defaults to player when the condition has none. The value-type row below
            // defaults to auto in the same way.
            String current = DialogueDocument.string(selected, "scope", "player");
            addChoice(register, x + labelWidth, rowY, width - labelWidth,
                    tr("screen.dochi.condition.scope." + current),
                    Arrays.asList(DialogueConditionPanel.scopeValues(type)), current,
                    value2 -> tr("screen.dochi.condition.scope." + value2),
                    value2 -> selected.addProperty("scope", value2));
            rowY += 20 + detailGap;
        }
        if (valueType) {
            caption(tr("screen.dochi.condition.value_type"), x,
                    rowY + 5,
                    labelWidth - 8);
            String current = DialogueDocument.string(selected, "valueType", "auto");
            addChoice(register, x + labelWidth, rowY, width - labelWidth,
                    tr("screen.dochi.condition.value_type." + current),
                    Arrays.asList(DialogueConditionPanel.valueTypeValues(type)), current,
                    value2 -> tr("screen.dochi.condition.value_type." + value2),
                    value2 -> selected.addProperty("valueType", value2));
        }
    }

    /**
     * Text fields pass structural=false, so typing reports changes without running rebuild.
     * Choices and buttons pass true.
     */
    private void mutate(Runnable action, boolean structural) {
        if (!beforeChange.getAsBoolean()) return;
        action.run();
        changed.accept(result());
        if (structural) rebuild.run();
    }

    /**
     * Adds a caption and a text field. The field width shrinks by buttonWidth but never below 24.
     */
    private void field(Consumer<AbstractWidget> register, int x, int y, int width, int labelWidth,
                       Component label, JsonObject selected, String key, int buttonWidth) {
        caption(label, x, y + 5,
                labelWidth - 8);
        EditorTextField entry = new EditorTextField(font, x + labelWidth, y,
                Math.max(24, width - labelWidth - buttonWidth), 18, label);
        entry.limit(512);
        // The initial text is the property itself. If it is missing, value and task show "0" and
        // every other key falls back to the "key" property.
        entry.value(DialogueDocument.string(selected, key,
                Set.of("value", "task").contains(key) ? "0" : DialogueDocument.string(selected, "key", "")));
        // Each edit writes the property straight into the selected condition object.
        entry.responder(value -> mutate(() -> selected.addProperty(key, value), false));
        add(register, entry);
    }

    /**
     * The button's own action is a no-op. Its press handler opens a dropdown, and the picked value
     * goes through mutate as a structural change.
     */
    private void addChoice(Consumer<AbstractWidget> register, int x, int y, int width,
                           Component current, List<String> values, String selected,
                           Function<String, Component> labelMapper, Consumer<String> consumer) {
        add(register, control(x, y, width, current, EditorFormStyle.Role.CHOICE, () -> false, () -> {},
                button -> EditorDropdownLayer.open(owner, font, button, values.stream()
                                .map(value -> new EditorInlineDropdown.Option(value,
                                        labelMapper.apply(value).getString()))
                                .toList(), selected, screenWidth, screenHeight, scale,
                        value -> mutate(() -> consumer.accept(value), true))));
    }

    private Button control(int x, int y, int width, Component text,
                               EditorFormStyle.Role role, BooleanSupplier checked, Runnable action) {
        return control(x, y, width, text, role, checked, action, null);
    }

    private Button control(int x, int y, int width, Component text,
                               EditorFormStyle.Role role, BooleanSupplier checked,
                               Runnable action, Consumer<Button> press) {
        // Buttons are 20 pixels high. A non-null press handler replaces action.
        return new Button(x, y, width, 20, text,
                value -> { if (press != null) press.accept(value); else action.run(); },
                value -> value.get()) {
            @Override
            protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
                // Drawing is left to EditorFormStyle. The checked supplier gives the on or off
                // state for switches and checkboxes.
                EditorFormStyle.draw(graphics, ConditionGroupEditorPanel.this.font, getX(), getY(),
                        getWidth(), getHeight(), getMessage().getString(), role, checked.getAsBoolean(),
                        active, isHoveredOrFocused());
            }
        };
    }

    /**
     * Each widget is both tracked here, for render and click, and handed to the caller.
     */
    private void add(Consumer<AbstractWidget> register, AbstractWidget widget) {
        widgets.add(widget);
        register.accept(widget);
    }

    private void caption(Component text, int x, int y, int contentWidth) {
        captions.add(new Caption(text, x, y, contentWidth));
    }

    /**
     * The text width plus 22, kept between 48 and the panel width (never under 48). A text width
     * of 30 gives 52.
     */
    private int choiceWidth(Component value) {
        return Math.min(Math.max(48, font.width(value) + 22), Math.max(48, width));
    }

    /**
     * Builds one row per condition: the type label, then the operator label followed by the
     * target. The target is taken from key, objective, faction, advancement or quest, the first
     * one present.
     */
    private void configureRows() {
        List<List<Component>> values = new ArrayList<>();
        for (int index = 0; index < model.size(); index++) {
            JsonObject condition = model.conditionAt(index);
            String key = DialogueDocument.string(condition, "key",
                    DialogueDocument.string(condition, "objective",
                            DialogueDocument.string(condition, "faction",
                                    DialogueDocument.string(condition, "advancement",
                                            DialogueDocument.string(condition, "quest", "")))));
            values.add(List.of(typeLabel(DialogueDocument.string(condition, "type", "tag")),
                    operatorLabel(DialogueDocument.string(condition, "op", ""))
                            .copy().append(" " + key)));
        }
        rows.checkedRows(index -> checked.contains(model.conditionAt(index)));
        rows.entries(values);
        rows.bounds(font, x, listY, width, listHeight);
    }

    /**
     * The rows are rebuilt every frame, so text-field edits that skip rebuild still show in the
     * list.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        configureRows();
        rows.draw(graphics, font, model.selectedIndex(), mouseX, mouseY);
        // The select-all box in the strip above the list appears checked only when the list is
        // non-empty and every condition is checked.
        EditorFormStyle.draw(graphics, font, x + 4, listY - 22,
                width - 8, 20,
                tr("dochi_rpg_maker.editor.dialogue.select_all").getString(),
                EditorFormStyle.Role.CHECKBOX, model.size() > 0
                        && checked.containsAll(model.conditions().asList()), true, false);
        for (Caption caption : captions) {
            EditorLabelUi.draw(graphics, font, caption.text(), caption.x(), caption.y(),
                    caption.width(), DrmUiTextColors.primary(), false);
        }
        for (AbstractWidget widget : widgets) widget.render(graphics, mouseX, mouseY, delta);
        if (model.size() == 0) {
            EditorLabelUi.draw(graphics, font, tr("screen.dochi.condition_editor.empty"),
                    x + 8, listY + 12, width - 16, DrmUiTextColors.secondary(), false);
        }
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Input is tried in order: the list control, the select-all strip, a row hit, then the
     * widgets. The first handler that accepts the click stops the rest.
     */
    boolean click(double mouseX, double mouseY, int button) {
        if (rows.mouseClicked(mouseX, mouseY, button)) return true;
        // "select all" checkbox above the list
        if (button == 0 && mouseX >= x && mouseX < x + 28
                && mouseY >= listY - 22 && mouseY < listY) {
            focusRequested = true;
            // Toggles: if every condition is already checked, all checks are cleared, otherwise
            // every condition is checked.
            boolean all = model.size() > 0 && checked.containsAll(model.conditions().asList());
            checked.clear();
            if (!all) checked.addAll(model.conditions().asList());
            rebuild.run();
            return true;
        }
        int row = rows.at(mouseX, mouseY);
        if (button == 0 && row >= 0) {
            focusRequested = true;
            // The leftmost 30 pixels of a row toggle its check mark. A click anywhere else selects
            // the row.
            if (mouseX < x + 30) {
                JsonElement item = model.conditionAt(row);
                if (!checked.add(item)) checked.remove(item);
            } else model.select(row);
            rebuild.run();
            return true;
        }
        for (AbstractWidget widget : widgets) {
            if (!widget.mouseClicked(mouseX, mouseY, button)) continue;
            // A click can run mutate and rebuild, which replaces the widget list. Focus goes to
            // the widget only if it is still in the list.
            if (widgets.contains(widget)) owner.setFocused(widget);
            return true;
        }
        return false;
    }

    boolean wheel(double mouseX, double mouseY, double delta) {
        return rows.wheel(mouseX, mouseY, delta);
    }

    boolean drag(double mouseX, double mouseY, int button) {
        return rows.mouseDragged(mouseX, mouseY, button);
    }

    boolean release(int button) {
        return rows.mouseReleased(button);
    }

    /**
     * Acts only while the FocusWidget holds focus and the key is a clipboard shortcut. Otherwise
     * it returns false so other handlers can take the key.
     */
    boolean clipboardKey(int key, int modifiers) {
        if (focusWidget == null || !focusWidget.isFocused()
                || !EditorListClipboard.shortcut(owner, key, modifiers)) return false;
        // 67 is the C key: copy; any other clipboard shortcut pastes
        if (key == 67) {
            // What gets copied is worked out from the check marks and the selected index.
            EditorListClipboard.copy("drm.conditions",
                    EditorListClipboard.targets(model.conditions(), checked, model.selectedIndex()));
        } else {
            JsonArray values = EditorListClipboard.read("drm.conditions");
            // A paste replaces the check marks with the pasted conditions, appends them until the
            // group holds 128, and selects the last one.
            if (!values.isEmpty()) mutate(() -> {
                checked.clear();
                for (JsonElement value : values) {
                    if (model.size() >= 128) break;
                    model.conditions().add(value);
                    checked.add(value);
                }
                model.select(model.size() - 1);
                focusRequested = true;
            }, true);
        }
        return true;
    }

    @Environment(EnvType.CLIENT)
    private final class FocusWidget extends AbstractWidget {
        FocusWidget() {
            super(ConditionGroupEditorPanel.this.x, ConditionGroupEditorPanel.this.listY,
                    ConditionGroupEditorPanel.this.width,
                    ConditionGroupEditorPanel.this.listHeight,
                    ConditionGroupEditorPanel.tr("screen.dochi.condition_editor.title"));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public boolean keyPressed(int key, int scanCode, int modifiers) {
            if (!isFocused()) return false;
            if (clipboardKey(key, modifiers)) return true;
            // With an empty list, space and the navigation keys do nothing.
            if (model.size() == 0) return false;
            // space toggles the selected row's check mark
            if (key == 32) {
                JsonElement item = model.selected();
                if (!checked.add(item)) checked.remove(item);
                focusRequested = true;
                rebuild.run();
                return true;
            }
            // up, down, home, end move the selection
            int row = switch (key) {
                case 265 -> model.selectedIndex() - 1;
                case 264 -> model.selectedIndex() + 1;
                case 268 -> 0;
                case 269 -> model.size() - 1;
                // -1000 marks any key that is not a navigation key and hands it to the default
                // handling.
                default -> -1000;
            };
            if (row == -1000) return super.keyPressed(key, scanCode, modifiers);
            model.select(row);
            // Scrolls the list so the newly selected row is visible before the rebuild.
            rows.reveal(model.selectedIndex());
            focusRequested = true;
            rebuild.run();
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput builder) {
            defaultButtonNarrationText(builder);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Caption(Component text, int x, int y, int width) {}

    /**
     * Uses the translation for the type if one exists. Otherwise it uses the registry label,
     * translated if possible or shown as literal text, and finally the raw type string.
     */
    private static Component typeLabel(String type) {
        String key = "screen.dochi.condition.type." + type;
        if (I18n.exists(key)) return tr(key);
        return DialogueConditionRegistry.find(type)
                .map(value -> I18n.exists(value.label()) ? tr(value.label())
                        : DochiGameEditorText.literal(value.label()))
                .orElse(Component.literal(type));
    }

    /**
     * Falls back to the raw operator text when no translation exists.
     */
    private static Component operatorLabel(String operator) {
        String key = "screen.dochi.condition.operator." + operator;
        return I18n.exists(key) ? tr(key) : Component.literal(operator);
    }

    private static Component modeLabel(String mode) {
        return tr("screen.dochi.condition.mode." + mode);
    }

    private static Component tr(String key) {
        return Component.translatable(key);
    }

    @Environment(EnvType.CLIENT)
    private record Cell(int x, int y, int width) {}

    @Environment(EnvType.CLIENT)
    private static final class Flow {
        private final int left;
        private final int top;
        private final int width;
        private int x;
        private int y;

        Flow(int x, int y, int width) {
            this.left = x;
            this.top = y;
            this.width = width;
            this.x = x;
            this.y = y;
        }

        /**
         * A cell is never wider than the flow, and the first cell on a row never wraps. With width
         * 200, cells of 120 and 100 go at offset 0 and then onto the next row, because 126 + 100 >
         * 200.
         */
        Cell place(int naturalWidth) {
            int allocated = Math.min(width, naturalWidth);
            if (x > left && x + allocated > left + width) {
                x = left;
                y += 26;
            }
            Cell result = new Cell(x, y, allocated);
            x += allocated + 6;
            return result;
        }

        /**
         * One row gives 20, and two rows give 46.
         */
        int height() {
            return y - top + 20;
        }
    }
}
