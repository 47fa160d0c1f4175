package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.network.chat.Style;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private record ObjectiveEntry(JsonObject value, int depth) {}
    @Environment(EnvType.CLIENT)
    private record ObjectiveRow(int x, int y, int width, int height, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }
    private record ValueRow(int x, int y, int width, int height, int index, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }
    private record BlueprintCard(int x, int y, int width, int height, String questId, String title, String summary, boolean selected) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }
    private record PackEntry(String id, String title, String revision, int questCount) {}
    private record ExternalEntry(String id, String category, String title, String description) {}
    private record Diagnostic(String severity, String path, String message) {}
private record StyleRect(int x, int y, int width, int height) {
    boolean contains(double mouseX, double mouseY) {
        return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
    }
}
private record SectionRule(int x, int y, int width) {}
private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
private final List<FieldStyle> fieldStyles = new ArrayList<>();
private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
/**
 * Identity keys are needed because records compare by value, so two buttons with identical fields
 * would share one entry in a normal map.
 */
private final Map<StyledButton, Integer> measuredFormButtons = new IdentityHashMap<>();
private final List<StyledButton> buttons = new ArrayList<>();
private final Map<Label, Integer> formLabelWidths = new IdentityHashMap<>();
private final List<Label> labels = new ArrayList<>();
private final List<SectionRule> sectionRules = new ArrayList<>();
private final Set<StyledButton> detailClippedButtons = new LinkedHashSet<>();
private final Set<FieldStyle> detailClippedFields = new LinkedHashSet<>();
private final Set<MultilineFieldStyle> detailClippedMultilineFields = new LinkedHashSet<>();
private final Set<Label> detailClippedLabels = new LinkedHashSet<>();
private final Set<SectionRule> detailClippedRules = new LinkedHashSet<>();
private final Set<GuiEventListener> detailClippedWidgets = new LinkedHashSet<>();
private QuestEditorLayout.Rect scrollingDetailPanel;
private Button inlinePickerAnchor;
private final Map<Label, Supplier<String>> liveLabels = new IdentityHashMap<>();

private int wrappedRowHeight(String label, int width) {
    // Rows are at least 22 px. Otherwise they are the wrapped text height at width - 12, plus 14
    // px padding.
    return Math.max(22, EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(LegacyTextFormatting.render(label)), Math.max(1, width - 12)) + 14);
}

private String objectiveLabel(ObjectiveEntry entry) {
    boolean group = isObjectiveGroup(entry.value());
    String type = group
            ? QuestJson.string(entry.value(), "mode", "all")
            : shortType(QuestJson.string(entry.value(), "type", ""));
    // Indentation is capped at six levels (12 spaces), so deep nesting cannot push the title off
    // the row. Groups show their mode, defaulting to "all". Leaves show their type without the
    // namespace.
    return "  ".repeat(Math.min(6, entry.depth())) + (group ? "▾ " : "• ")
            + QuestJson.plainText(entry.value().get("title"), QuestJson.string(entry.value(), "id", ""))
            + "  [" + optionLabel(type) + "]";
}

private String rewardLabel(JsonObject reward) {
    return QuestJson.string(reward, "id", "reward") + "  [" + optionLabel(shortType(QuestJson.string(reward, "type", ""))) + "]";
}

private static String shortType(String value) {
    // Drops everything up to and including the first colon. Example: "ns:kill" gives "kill" and
    // "a:b:c" gives "b:c". Null gives "".
    int colon = value == null ? -1 : value.indexOf(':');
    return colon >= 0 ? value.substring(colon + 1) : (value == null ? "" : value);
}

/**
 * Returns the first value that is not null or blank, trimmed. Returns "" if there is none.
 */
private static String firstNonBlank(String... values) {
    for (String value : values) {
        if (value != null && !value.isBlank()) return value.trim();
    }
    return "";
}

private static boolean containsIgnoreCase(String haystack, String query) {
    // A null or blank query matches everything, and a null haystack counts as empty. Locale.ROOT
    // keeps case folding independent of the user's locale.
    return query == null || query.isBlank()
            || (haystack == null ? "" : haystack).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
}

private static String q(String suffix, String fallback) {
    return DochiGameEditorText.translateOrFallback("screen.dochi.quest_editor." + suffix, fallback);
}

private static String optionLabel(String value) {
    String clean = value == null ? "" : value;
    if ("dialogue_signal".equals(shortType(clean))) return DochiGameEditorText.translate("dochi.quest.objective.dialogue");
    // The id is made key-safe for the translation lookup. An existing translation wins over the
    // registry label, which wins over the underscore-to-space fallback.
    String id = shortType(clean).replaceAll("[^a-zA-Z0-9_.-]", "_");
    String fallback = shortType(clean).replace('_', ' ');
    fallback = DialogueActionRegistry.find(clean)
            .map(type -> DochiGameEditorText.translateIfKey(type.label()))
            .orElse(fallback);
    // Only the first character is capitalised, so "reach area" becomes "Reach area".
    if (!fallback.isBlank()) fallback = Character.toUpperCase(fallback.charAt(0)) + fallback.substring(1);
    return DochiGameEditorText.translateOrFallback("screen.dochi.quest_editor.option." + id, fallback);
}

@Environment(EnvType.CLIENT)
private final class FormBuilder {
    private final QuestEditorLayout.Rect panel;
    private final boolean clipContent;
    private final int left;
    private int controlX;
    private int controlWidth;
    private int y;
    FormBuilder(QuestEditorLayout.Rect panel, int y, boolean clipContent) {
        this.panel = panel;
        this.clipContent = clipContent;
        // Building a clipped form also makes this panel the screen's scrolling detail panel.
        if (clipContent) scrollingDetailPanel = panel;
        this.left = panel.x() + 10;
        // The label column is a third of the panel, clamped to 140..190. The control fills the
        // rest, clamped to 120..360. Example: a 600-px panel at x 0 gives left 10, controlX 200
        // and controlWidth min(360, 390) = 360.
        int labelWidth = Math.min(190, Math.max(140, panel.width() / 3));
        this.controlX = left + labelWidth;
        this.controlWidth = Math.min(360, Math.max(120, panel.right() - controlX - 10));
        this.y = y;
    }

    private void formLabel(int x, int y, String text, int color) {
        Label label = new Label(x, y, text, color, false);
        labels.add(label);
        // A form label may extend to 10 px short of the panel's right edge, and never to less than
        // 1 px.
        formLabelWidths.put(label, Math.max(1, panel.right() - 10 - x));
        if (clipContent) detailClippedLabels.add(label);
    }
    private void formRule(int x, int y, int width) {
        SectionRule rule = new SectionRule(x, y, width);
        sectionRules.add(rule);
        if (clipContent) detailClippedRules.add(rule);
    }
    private Button formButton(int x, int y, int width, String label, Button.OnPress press) {
        int measured = EditorFormStyle.height(font, label, width, EditorFormStyle.Role.ACTION);
        Button widget = addButton(x, y, width, label, press, false, true);
        widget.setHeight(measured);
        // Relies on addButton having just appended this widget's StyledButton as the last entry in
        // buttons, so the measured height is recorded against the right style. Any add between the
        // two calls would attach it to the wrong button.
        measuredFormButtons.put(buttons.get(buttons.size() - 1), measured);
        // Tracks the tallest control in the current row. Each row then advances by at least that
        // height + 6 and resets this to 20.
        flowControlHeight = Math.max(flowControlHeight, measured);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedButtons.add(buttons.get(buttons.size() - 1));
        }
        return widget;
    }
    private Button formSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        Button widget = addSwitch(x, y, width, label, active, press);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedButtons.add(buttons.get(buttons.size() - 1));
        }
        return widget;
    }
    private EditBox formField(String key, int x, int y, int width, String initial, int maxLength, Consumer<String> responder) {
        EditBox widget = addField(key, x, y, width, initial, maxLength, responder, false);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedFields.add(fieldStyles.get(fieldStyles.size() - 1));
        }
        return widget;
    }
    private MultiLineEditBox formMultiline(String key, int x, int y, int width, int height, String initial, int maxLength) {
        MultiLineEditBox widget = addMultiline(key, x, y, width, height, initial, maxLength, false);
        if (clipContent) {
            detailClippedWidgets.add(widget);
            detailClippedMultilineFields.add(multilineFieldStyles.get(multilineFieldStyles.size() - 1));
        }
        return widget;
    }
    int contentBottom() { return y; }
    int panelHeight() { return panel.height(); }
    /**
     * Always true, so every row builds its widgets. Hiding content outside the scrolling panel is
     * left to the detailClipped sets.
     */
    boolean visible(int top, int height) { return true; }
    private int flowText(String text, int x, int top, int width, int color) {
        int lineY = top;
        // Every wrapped line takes 11 px. Even empty text reports at least 11, so a row never
        // collapses to zero height.
        for (FormattedText line : font.getSplitter().splitLines(text, Math.max(1, width), Style.EMPTY)) {
            if (visible(lineY, 11)) formLabel(x, lineY, line.getString(), color);
            lineY += 11;
        }
        return Math.max(11, lineY - top);
    }
    private int flowControlHeight = 20;
    private void rowLabel(String label, int neededControlWidth) {
        int available = panel.width() - 20;
        int labelWidth = font.width(label);
        int usual = Math.min(190, Math.max(110, panel.width() / 3));
        // If the label column plus the control's needed width does not fit, the label wraps across
        // the full width and the control moves below it, also full width. Example: panel width 400
        // gives available 380 and usual 133. A 200-px label needs 210 + 180 = 390 > 380, so it
        // stacks.
        if (Math.max(usual, labelWidth + 10) + neededControlWidth > available) {
            y += flowText(label, left, y, available, DrmUiTextColors.primary()) + 5;
            controlX = left;
            controlWidth = available;
        } else {
            controlX = left + Math.max(usual, labelWidth + 10);
            controlWidth = panel.right() - controlX - 10;
            // Offset by 5 so the single-line label sits centred beside a 20-px control.
            if (visible(y, 20)) formLabel(left, y + 5, label, DrmUiTextColors.primary());
        }
    }
    void section(String title) {
        y += 4;
        int height = flowText(title, left, y, panel.width() - 20, 0xFF8DBBFF);
        formRule(left, y + height + 3, panel.width() - 20);
        y += height + 12;
    }
    void field(String key, String label, String initial, int maxLength) {
        // A title that already holds a line break gets a 32-px multiline editor, so the break is
        // kept instead of being flattened in a single-line box.
        if (key.endsWith(".title") && initial != null && initial.contains("\n")) {
            rowLabel(label, 180);
            if (visible(y, 32)) formMultiline(key, controlX, y, Math.min(280, controlWidth), 32, initial, maxLength);
            y += Math.max(38, flowControlHeight + 6);
            flowControlHeight = 20;
            return;
        }
        rowLabel(label, 120);
        if (visible(y, 18)) formField(key, controlX, y, compactControlWidth(initial, 24, 132, 248),
                initial, maxLength, ignored -> {});
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void command(String key, String label, String initial) {
        // The command label always takes its own lines. The box spans the full width, holds up to
        // 1024 characters and refreshes suggestions on every edit.
        y += flowText(label, left, y, panel.width() - 20, DrmUiTextColors.primary()) + 5;
        if (visible(y, 18)) {
            EditBox box = formField(key, left, y, panel.width() - 20, initial, 1024, ignored -> refreshCommandSuggestions());
            attachCommandSuggestions(box);
        }
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void fieldWithPicker(String key, String label, String initial, int maxLength, Runnable picker) {
        rowLabel(label, 180);
        int buttonWidth = 24;
        if (visible(y, 18)) {
            // The group width includes the button. The field gets the rest minus a 6-px gap, never
            // under 64, and the button is right-aligned in the group. Example: group 196 gives a
            // field 166 wide and the button at controlX + 172.
            int groupWidth = compactControlWidth(initial, buttonWidth + 30, 196, 292);
            formField(key, controlX, y, Math.max(64, groupWidth - buttonWidth - 6), initial, maxLength, ignored -> {});
            Button find = formButton(controlX + groupWidth - buttonWidth, y - 1, buttonWidth, EditorControlStyle.findLabel(q("find", "Find")), ignored -> picker.run());
            find.setMessage(DochiGameEditorText.literal(String.format(q("picker.find_value", "Find %s"), label)));
        }
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void multiline(String key, String label, String initial, int height, int maxLength) {
        int labelHeight = flowText(label, left, y, panel.width() - 20, DrmUiTextColors.primary());
        // Multiline editors are capped at 680 px wide and sit below their wrapped label.
        formMultiline(key, left, y + labelHeight + 4, Math.min(680, panel.width() - 20), height, initial, maxLength);
        y += labelHeight + height + 12;
    }
    void number(String key, String label, long initial) {
        rowLabel(label, 72);
        if (visible(y, 18)) formField(key, controlX, y, Math.min(64, controlWidth),
                Long.toString(initial), 24, ignored -> {});
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void select(String label, String value, Runnable action) {
        rowLabel(label, Math.min(panel.width() - 20, font.width(value == null ? "" : value) + 24));
        if (visible(y, 20)) {
            String displayValue = value == null ? "" : value;
            int valueWidth = compactControlWidth(displayValue, 24, 40, panel.width() - 20);
            formButton(controlX, y - 1, valueWidth, displayValue, anchor -> {
                // The anchor is only non-null while the action runs, so a picker it opens can
                // place itself against the pressed button. The finally block clears it even if the
                // action throws.
                inlinePickerAnchor = anchor;
                try { action.run(); } finally { inlinePickerAnchor = null; }
            });
            // Restyles the button just added as a choice, so it draws as a value selector rather
            // than an action.
            formStyles.put(buttons.get(buttons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        }
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void selectAndNumber(String selectLabel, String selectValue, Runnable selectAction, String numberKey, String numberLabel, long numberValue) {
        select(selectLabel, selectValue, selectAction);
        number(numberKey, numberLabel, numberValue);
    }
    void toggle(String label, boolean value, Runnable action) {
        rowLabel(label, 40);
        if (visible(y, 20)) formSwitch(controlX, y - 1, 40, "", value, ignored -> action.run());
        y += Math.max(26, flowControlHeight + 6);
        flowControlHeight = 20;
    }
    void readonly(String label, String value) {
        rowLabel(label, 120);
        y += flowText(value, controlX, y + 4, controlWidth, DrmUiTextColors.secondary()) + 12;
    }

    void liveValue(Supplier<String> value) {
        // If the supplier is blank when the form is built, no row is reserved and no live label is
        // made, even if it later returns text. Otherwise the label starts empty and takes its text
        // from the supplier through liveLabels.
        String actual = value.get();
        if (actual.isBlank()) return;
        int width = panel.width() - 20;
        // Reserves at least the height of 64 "W" characters wrapped to the row width, so a live
        // value that changes length within that does not push the rows below it.
        int reserved = Math.max(
                EditorLabelUi.height(font, DochiGameEditorText.literal(actual), Math.max(1, width - 10)),
                EditorLabelUi.height(font, DochiGameEditorText.literal("W".repeat(64)), Math.max(1, width - 10)));
        Label label = new Label(left, y, "", DrmUiTextColors.primary(), false);
        labels.add(label);
        if (clipContent) detailClippedLabels.add(label);
        liveLabels.put(label, value);
        y += reserved + 6;
    }

    void note(String text, int color) { y += flowText(text, left, y, panel.width() - 20, color) + 10; }
    void action(String label, Runnable action) {
        if (visible(y, 20)) formButton(left, y, EditorControlSizing.boundedContentWidth(font.width(label), 24, 72, 180, panel.width() - 20),
                label, ignored -> action.run());
        // Action buttons get a little more spacing (28 / +8) than ordinary rows.
        y += Math.max(28, flowControlHeight + 8);
        flowControlHeight = 20;
    }
    private int compactControlWidth(String value, int padding, int minimum, int maximum) {
        return EditorControlSizing.boundedContentWidth(font.width(value == null ? "" : value), padding, minimum, maximum, controlWidth);
    }
    void coordinateRow(String prefix, String label, JsonArray values) {
        rowLabel(label, 132);
        int gap = 4;
        // Three equal columns with two 4-px gaps. Example: controlWidth 200 gives (200 - 8) / 3 =
        // 64 each. This row always advances a fixed 26, ignoring flowControlHeight.
        int width = Math.max(1, (controlWidth - gap * 2) / 3);
        formField(prefix + ".x", controlX, y, width, numberText(values, 0), 24, ignored -> {});
        formField(prefix + ".y", controlX + width + gap, y, width, numberText(values, 1), 24, ignored -> {});
        formField(prefix + ".z", controlX + (width + gap) * 2, y, width, numberText(values, 2), 24, ignored -> {});
        y += 26;
    }
    void coordinateRadiusRow(String prefix, String label, JsonArray values, String radiusKey, String radiusLabel, long radius) {
        coordinateRow(prefix, label, values);
        number(radiusKey, radiusLabel, radius);
    }
}
private static String numberText(JsonArray values, int index) {
    // Falls back to "0" when the array is null, the index is out of range, or the element cannot
    // be read as a string.
    try { return values.get(index).getAsString(); } catch (RuntimeException ignored) { return "0"; }
}
@Environment(EnvType.CLIENT)
private enum Page {
    INFO("tab.info", "Info"), OBJECTIVES("tab.objectives", "Objectives"), REWARDS("tab.rewards", "Rewards"),
    ACTIONS("tab.actions", "Actions"), BLUEPRINT("tab.blueprint", "Blueprint");
    final String key; final String fallback; Page(String key, String fallback) { this.key = key; this.fallback = fallback; }
}

@Environment(EnvType.CLIENT)
private enum Overlay { NONE, LOAD, LOAD_PREVIEW, SAVE_AS, PICKER, CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT }
@Environment(EnvType.CLIENT)
private enum LoadSource { DRM, CUSTOM_NPCS }

@Environment(EnvType.CLIENT)
private enum ListScrollTarget { NONE, OBJECTIVE, REWARD, ACTION }
@Environment(EnvType.CLIENT)
private enum ValueListDrag { NONE, REWARD, ACTION }
@Environment(EnvType.CLIENT)
private enum ConfirmMode {
    NONE, CREATE_NEW, RESET, CLOSE, LOAD_NATIVE, OPEN_EXTERNAL, DELETE_PACK,
    DELETE_SELECTION, DELETE_OBJECTIVE, DELETE_REWARD, DELETE_ACTION
}

@Environment(EnvType.CLIENT)
private enum TreeKind { PACK, CHAPTER, QUEST }
@Environment(EnvType.CLIENT)
private record StyledButton(int x, int y, int width, String label, boolean selected, boolean enabled, boolean overlay, boolean switchStyle, boolean active) {}
@Environment(EnvType.CLIENT)
private record FieldStyle(EditBox box, int x, int y, int width, int height, boolean overlay) {}
@Environment(EnvType.CLIENT)
private record MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height, boolean overlay) {}
@Environment(EnvType.CLIENT)
private record Label(int x, int y, String text, int color, boolean overlay) {}
@Environment(EnvType.CLIENT)
private record PanelRow(int x, int y, int width, int height, String label, boolean selected, boolean header, int color, boolean overlay) {}
@Environment(EnvType.CLIENT)
private record TreeEntry(TreeKind kind, String id, String parentId, String label) {}
@Environment(EnvType.CLIENT)
private record TreeRow(int x, int y, int width, int height, TreeKind kind, String id, String parentId) {
    boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
}

}
