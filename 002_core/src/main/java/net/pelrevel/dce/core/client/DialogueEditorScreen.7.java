package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueChoicePulse;
import net.pelrevel.dce.core.dialogue.DialogueChoiceTextSize;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keyed by identity, so each ChoiceRow maps to its own labels and controls even when two rows
     * hold the same field values.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private static final String[] LOGIC_MODES = {"and", "or"};
    private final List<Label> labels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private BlueprintRect choicePulsePaletteRect;
    private BlueprintRect choicePulseSwatchRect;

    private int page;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;

    @Environment(EnvType.CLIENT)
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive on all four sides.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            // This is the 16x16 delete hit area near the row's right end. For a 300 px row it
            // spans x+278..x+294 and y+5..y+21.
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private void buildChoicesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        JsonArray choices = DialogueDocument.array(node, "choice");
        choiceIndex = clampIndex(choiceIndex, choices.size());
        addButton(x, y - 5, 72, DochiGameEditorText.translate("dochi.editor.ui.choice_7a3ae6"), button -> {
            // Box text typed since the last rebuild is written back before the document changes,
            // because reopen rebuilds every control from the document.
            syncVisibleFields();
            choices.add(DialogueDocument.defaultChoice(""));
            // The new choice becomes the selected one.
            choiceIndex = choices.size() - 1;
            reopen(page);
        });
        Button deleteChoices = addButton(x + 82, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            // The delete returns the new selected index, and the condition and action indexes
            // reset because they pointed into the removed or shifted choice.
            choiceIndex = checkedRows.delete(choices, choiceIndex);
            choiceConditionIndex = 0;
            actionIndex = 0;
            reopen(page);
        });
        deleteChoices.active = checkedRows.any(choices);
        // This relies on addButton having just appended the matching styled button as the list's
        // last entry, so no other button may be added between the two calls; both disabled flags
        // come from the same check so they agree.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(choices);
        labels.add(new Label(x + 154, y, countLabel(choiceIndex, choices.size()), 14212584));
        boolean revealAfterTyping = DialogueDocument.bool(node, "choiceHideUntilTypingComplete", false);
        String timingLabel = DochiGameEditorText.translateOrFallback("dochi_rpg_maker.gui_maker.choice.reveal_after_typing", "Reveal after typing");
        int timingWidth = this.font.width(timingLabel) + 46;
        int timingX = x + 220;
        // If the switch would overflow the page, it wraps to the next row at x. The extra 28 px
        // then shifts everything below.
        if (timingX + timingWidth > x + width) {
            y += 28;
            timingX = x;
        }
        addButton(timingX, y - 5, timingWidth, timingLabel, button -> {
            syncVisibleFields();
            currentNode().addProperty("choiceHideUntilTypingComplete",
                !DialogueDocument.bool(currentNode(), "choiceHideUntilTypingComplete", false));
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, revealAfterTyping));
        y += 30;
        labels.add(new Label(x, y, DochiGameEditorText.translateOrFallback(
            "dochi_rpg_maker.dialogue.choice.text_size", "Choice text size (px; 0 = GUI default)")));
        // A max length of 2 limits the typed size to 0..99, and 0 keeps the GUI default.
        addBox("choiceTextSize", x + 232, y - 4, 48,
            String.valueOf(DialogueChoiceTextSize.override(node)), 2);
        y += 28;
        addSectionRule(x, y - 10, width);
        if (choices.size() == 0) {
            labels.add(new Label(x, y,
                DochiGameEditorText.translate("dochi.editor.ui.no_choices_add_one_to_create_a_player_branch_e01c0a")));
            return;
        }

        // The list takes a third of the width, clamped to 230..330. For example, 900 gives 300,
        // 600 gives 230 and 1200 gives 330.
        int listWidth = Math.min(330, Math.max(230, width / 3));
        int rowHeight = 38;
        // At least 96 px is kept even when the panel bottom is close. With 200 px available and 38
        // px rows, visible is 5, capped by the choice count and never below 1.
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        int visible = Math.min(choices.size(), Math.max(1, availableHeight / rowHeight));
        // first stays 0, so index always equals i and the range label reads 1-visible.
        int first = 0;
        addSelectionCheck(x, y - 5, choices);
        labels.add(new Label(x + 30, y, DochiGameEditorText.translate("dochi.editor.ui.choice_list_6cb550"), 9287679));
        if (choices.size() > visible) {
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + choices.size(), 14212584));
        }
        int rowY = y + 16;
        rowViewport("choice", x, rowY, listWidth, Math.max(34, availableHeight), false);
        for (int i = 0; i < choices.size(); i++) {
            // These marks record where this row's labels and buttons start, so only the entries
            // added inside this iteration are attached to the row below.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject rowChoice = choiceAt(choices, index);
            JsonArray rowConditions = DialogueDocument.array(rowChoice, "conditions");
            JsonArray rowActions = DialogueDocument.array(rowChoice, "actions");
            boolean active = index == choiceIndex;
            int by = rowY + i * rowHeight;
            choiceRows.add(new ChoiceRow(x, by, listWidth, rowHeight - 4, index, active));
            labels.add(new Label(x + 30, by + 7, "Choice " + (index + 1), active ? 16777215 : 14212584));
            labels.add(new Label(x + 112, by + 7, localizedChoiceLabel(rowChoice, i, "(empty)"), active ? 16777215 : 13226463));
            labels.add(new Label(x + 30, by + 21,
                rowActions.size() + " actions / " + rowConditions.size() + " conditions",
                active ? 11009904 : 11450309));
            Object completeRow = choiceRows.get(choiceRows.size() - 1);
            // The sub-lists are copied because they are views of lists that keep growing, and
            // later adds would make a live view fail when it is read.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        JsonObject choice = choiceAt(choices, choiceIndex);
        int editorX = x + listWidth + 18;
        // The editor width is at least 120 and never wider than the space left of the list or than
        // the main area's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 18,
            layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, DochiGameEditorText.translate("dochi.editor.ui.selected_choice_84f82f"), 9287679));
        labels.add(new Label(editorX, y + 24, DochiGameEditorText.translate("dochi.editor.ui.label_74341e")));
        addBox("choiceLabel", editorX + 52, y + 20, Math.min(360, Math.max(150, editorWidth - 52)),
            DialogueDocument.string(choice, "label", ""), 512);
        y += 54;
        addSectionRule(editorX, y - 12, editorWidth);
        y = buildChoicePulseControls(editorX, y, editorWidth, choice);
        addSectionRule(editorX, y - 10, editorWidth);
        y += 6;
        y = buildChoiceCategoryTabs(editorX, y, editorWidth);
        // Section 1 shows actions and 2 shows effects; any other value falls back to the
        // conditions editor.
        if (choiceEditorSection == 1) buildChoiceActionsInline(editorX, y, editorWidth, choice);
        else if (choiceEditorSection == 2) buildChoiceFxInline(editorX, y, editorWidth, choice);
        else buildChoiceConditionsInline(editorX, y, editorWidth, choice);
    }

    private int buildChoiceCategoryTabs(int x, int y, int width) {
        int gap = 6;
        // Three tabs share the width with two 6 px gaps. For example, width 300 gives (300 - 12) /
        // 3 = 96 per tab, and the width never drops below 72.
        int tabWidth = Math.max(72, (width - gap * 2) / 3);
        String[] labels = {
            DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"),
            DochiGameEditorText.translate("dochi.editor.ui.choice_actions_084a78"),
            DochiGameEditorText.translate("dochi.editor.ui.choice_fx_9c9b89")
        };
        for (int i = 0; i < labels.length; i++) {
            // A copy of i is taken because the click lambda can only capture an effectively final
            // value.
            int section = i;
            addButton(x + i * (tabWidth + gap), y - 5, tabWidth, labels[i], button -> {
                syncVisibleFields();
                choiceEditorSection = section;
                reopen(page);
            });
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, choiceEditorSection == i));
        }
        return y + 32;
    }

    private void buildChoiceConditionsInline(int fieldX, int y, int editorWidth, JsonObject choice) {
        addSelectButton("choice.conditionMode", fieldX, y - 5, 150, DochiGameEditorText.translate("dochi.editor.ui.condition_2f4979"), choice, "conditionMode", LOGIC_MODES, "and");
        JsonArray conditions = DialogueDocument.array(choice, "conditions");
        choiceConditionIndex = clampIndex(choiceConditionIndex, conditions.size());
        addButton(fieldX + 166, y - 5, 68, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            choiceConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        Button deleteConditions = addButton(fieldX + 244, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            choiceConditionIndex = checkedRows.delete(conditions, choiceConditionIndex);
            reopen(page);
        });
        deleteConditions.active = checkedRows.any(conditions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(conditions);
        addButton(fieldX + 312, y - 5, 24, conditionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            conditionsFolded = !conditionsFolded;
            reopen(page);
        });
        labels.add(new Label(fieldX + 344, y, countLabel(choiceConditionIndex, conditions.size()), 14212584));
        y += 28;
        if (conditionsFolded) {
            labels.add(new Label(fieldX, y, DochiGameEditorText.translate("dochi.editor.ui.conditions_folded_e0d70c")));
        } else if (conditions.size() > 0) {
            addConditionListEditor(fieldX, y, editorWidth, conditions, "choice", false);
        } else {
            labels.add(new Label(fieldX, y, DochiGameEditorText.translate("dochi.editor.ui.no_choice_conditions_this_choice_is_always_visible_ca3dda")));
        }
    }

    /**
     * Returns the y where the next section starts; only the toggle row is laid out while the pulse
     * is off.
     */
    private int buildChoicePulseControls(int x, int y, int width, JsonObject choice) {
        DialogueChoicePulse pulse = DialogueChoicePulse.read(choice);
        labels.add(new Label(x, y, pulseText("title", "Pulse highlight"), 9287679));
        addButton(x + 146, y - 5, 76, pulseText(pulse.enabled() ? "on" : "off",
            pulse.enabled() ? "ON" : "OFF"), button -> {
            syncVisibleFields();
            // The choice is read again at click time instead of using the captured pulse, since
            // syncVisibleFields may have just changed it.
            DialogueChoicePulse current = DialogueChoicePulse.read(choice);
            new DialogueChoicePulse(!current.enabled(), current.ticks(), current.count(),
                current.rgb(), current.intensity()).write(choice);
            reopen(page);
        });
        y += 28;
        // When the pulse is off, none of its boxes or rects are created; syncChoicePulse and the
        // palette code test for that absence.
        if (!pulse.enabled()) return y;
        labels.add(new Label(x, y, pulseText("ticks", "Total ticks")));
        addBox("choicePulseTicks", x + 130, y - 4, 72, String.valueOf(pulse.ticks()), 5);
        y += 24;
        labels.add(new Label(x, y, pulseText("count", "Pulse count")));
        addBox("choicePulseCount", x + 130, y - 4, 72, String.valueOf(pulse.count()), 3);
        y += 24;
        labels.add(new Label(x, y, pulseText("intensity", "Intensity (0-100)")));
        addButton(x + 130, y - 5, 20, "<", button -> adjustChoicePulseIntensity(-5));
        addBox("choicePulseIntensity", x + 156, y - 4, 48, String.valueOf(pulse.intensity()), 4);
        addButton(x + 210, y - 5, 20, ">", button -> adjustChoicePulseIntensity(5));
        y += 24;
        labels.add(new Label(x, y, pulseText("color", "Color (RGB)")));
        addBox("choicePulseColor", x + 130, y - 4, 82, pulse.hex(), 7);
        choicePulseSwatchRect = new BlueprintRect(x + 218, y - 4, 20, 18);
        y += 24;
        // The palette is at most 320 px wide and 8 px narrower than the column. The 74 px step
        // below leaves 10 px under its 64 px height.
        choicePulsePaletteRect = new BlueprintRect(x, y, Math.min(320, width - 8), 64);
        y += 74;
        labels.add(new Label(x, y, pulseText("hint", "Total duration; 20 ticks = 1 sec."),
            DrmUiTextColors.secondary()));
        return y + 28;
    }

    /**
     * For example, "title" becomes the key "dochi_rpg_maker.dialogue.choice.pulse.title", and the
     * fallback is used when that key has no translation.
     */
    private static String pulseText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.dialogue.choice.pulse." + key, fallback);
    }

    private void syncChoicePulse(JsonObject choice) {
        // The pulse boxes only exist while the pulse is enabled, so this skips the sync instead of
        // reading fields that were never built.
        if (!boxes.containsKey("choicePulseTicks")) return;
        DialogueChoicePulse previous = DialogueChoicePulse.read(choice);
        previous.edit(field("choicePulseTicks"), field("choicePulseCount"), field("choicePulseColor"))
            .withIntensity(field("choicePulseIntensity"))
            .write(choice);
    }

    private void adjustChoicePulseIntensity(int delta) {
        syncVisibleFields();
        JsonObject choice = selectedChoice();
        DialogueChoicePulse current = DialogueChoicePulse.read(choice);
        DialogueChoicePulse next = current.withIntensity(String.valueOf(current.intensity() + delta));
        next.write(choice);
        // The box is set from next rather than from current plus delta, so it shows whatever value
        // withIntensity kept.
        setBoxValue(boxes.get("choicePulseIntensity"), String.valueOf(next.intensity()));
    }

    private void drawChoicePulsePalette(GuiGraphics graphics) {
        // The palette and swatch rects are set together in buildChoicePulseControls, so a non-null
        // palette means the swatch exists too.
        if (choicePulsePaletteRect == null) return;
        BlueprintRect rect = choicePulsePaletteRect;
        EditorRgbPalette.draw(graphics, rect.x, rect.y, rect.width, rect.height);
        BlueprintRect swatch = choicePulseSwatchRect;
        int rgb = DialogueChoicePulse.color(field("choicePulseColor"),
            DialogueChoicePulse.read(selectedChoice()).rgb());
        // OR-ing in 0xFF000000 gives the swatch full alpha; a bare RGB value would have alpha 0
        // and draw nothing.
        graphics.fill(swatch.x, swatch.y, swatch.x + swatch.width, swatch.y + swatch.height, 0xFF000000 | rgb);
        graphics.renderOutline(swatch.x, swatch.y, swatch.width, swatch.height, -6437377);
    }

    private boolean updateChoicePulsePalette(double mouseX, double mouseY) {
        // Clicks are ignored while a modal is open or when they land outside the content body or
        // the palette.
        if (hasModalOverlay() || !insideContentBody(mouseX, mouseY, layout())
            || choicePulsePaletteRect == null || !choicePulsePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        BlueprintRect rect = choicePulsePaletteRect;
        // The mouse position is made relative to the palette origin before the colour is looked
        // up.
        int rgb = EditorRgbPalette.colorAt((int) mouseX - rect.x, (int) mouseY - rect.y, rect.width, rect.height);
        // The hex is put in the box first because syncChoicePulse reads the colour from the box,
        // not from rgb.
        setBoxValue(boxes.get("choicePulseColor"), EditorRgbPalette.hex(rgb));
        syncChoicePulse(selectedChoice());
        return true;
    }

    private void buildActionsPage(int x, int y, int width) {
        JsonObject choice = selectedChoice();
        // There is no selected choice when the node has no choices, so the page shows a hint
        // instead of editors.
        if (choice == null) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_selected_choice_add_a_choice_first_1a400b")));
            return;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choice_actions_084a78")));
        addButton(x + 120, y - 5, 72, DochiGameEditorText.translate("dochi.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 202, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        labels.add(new Label(x + 274, y, countLabel(actionIndex, actions.size()), 14212584));
        y += 30;
        if (actions.size() == 0) {
            labels.add(new Label(x, y,
                DochiGameEditorText.translate("dochi.editor.ui.no_actions_add_goto_command_item_faction_tag_advancement_close_or_quest_actions_e47460")));
        } else {
            addActionListEditor(x, y, width, actions);
        }
    }

    /**
     * Returns the y below the last drawn element, including the folded and empty cases.
     */
    private int buildChoiceActionsInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.choice_actions_084a78"), 9287679));
        addButton(x + 112, y - 5, 72, DochiGameEditorText.translate("dochi.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 194, y - 5, 62, DochiGameEditorText.translate("dochi.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        addButton(x + 262, y - 5, 24, actionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            actionsFolded = !actionsFolded;
            reopen(page);
        });
        labels.add(new Label(x + 294, y, countLabel(actionIndex, actions.size()), 14212584));
        y += 30;
        if (actionsFolded) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.actions_folded_470cd0")));
            return y + 28;
        }
        if (actions.size() == 0) {
            labels.add(new Label(x, y, DochiGameEditorText.translate("dochi.editor.ui.no_actions_for_this_choice_29a35a")));
            return y + 28;
        }
        return addActionListEditor(x, y, width, actions);
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * The default hit size is a wide 1000 x 10 strip unless the caller narrows it.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

}
