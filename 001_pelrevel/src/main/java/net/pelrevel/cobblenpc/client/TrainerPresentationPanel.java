/*
 * Edits the ordered rule list of a TrainerPresentationConfig: a checkable, scrollable rule list
 * sits on the left, and controls for the selected rule sit on the right. build computes the
 * layout, creates widgets through the Ui callbacks and wires each one to hand a new config to the
 * change consumer and then ask the Ui to rebuild; the passed config itself is never modified. The
 * selected index, the reveal flag, the layout bounds and the last shown config persist between
 * builds, and render and the input handlers rely on the values stored by the last build. Mouse
 * input is offered to the help document first and then to the rule list.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.TrainerPresentationConfig;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Scrollable list with labeled rule details. */
final class TrainerPresentationPanel {
    /**
     * Index of the rule being edited; build clamps it into 0..count-1, which gives 0 when there
     * are no rules.
     */
    private int selected;
    private int scroll;
    /**
     * Set by the add action so the next configureRuleLabels scrolls the new row into view; it is
     * cleared once used.
     */
    private boolean revealSelected;

    /**
     * Widget factory supplied by the screen; the panel only computes positions and actions and
     * leaves widget creation to these callbacks.
     */
    interface Ui {
        Button button(int x, int y, int width, int height, Component label, Runnable action);

        /**
         * Overload that fixes the button height at 20 pixels.
         */
        default Button button(int x, int y, int width, Component label, Runnable action) {
            return button(x, y, width, 20, label, action);
        }

        void choice(
                int x,
                int y,
                int width,
                Component label,
                String value,
                List<EditorChoiceMenu.Option> options,
                java.util.function.Consumer<String> onChange);

        void focus(DrmLabelList list, java.util.function.IntConsumer onSelect);

        void toggle(
                int x, int y, int width, Component label, java.util.function.BooleanSupplier enabled, Runnable action);

        void label(int x, int y, int width, String key);

        void profile(int x, int y, int width, String value, Runnable presentations);

        void heading(int x, int y, int width, String key);

        void divider(int x, int y, int height);

        void rebuild();
    }

    /**
     * Starts as a no-op so configureRuleLabels has a callback before the first build; build
     * replaces it with ui::rebuild.
     */
    private Runnable rebuild = () -> {};
    private final DrmLabelList ruleLabels = new DrmLabelList();
    private final DrmLabelDocument helpDocument = new DrmLabelDocument();
    private int detailBottom;
    private int listBottom;
    private int listX;
    private int listY;
    private int listWidth;
    private int visibleRows;
    private int listHeight;
    private int count;
    private int detailX;
    private int detailY;
    private int detailWidth;
    private static final int ROW_STEP = 34;

    int selected() {
        return selected;
    }

    /**
     * Falls back to Rule.defaults() when the selection is out of range, for example on an empty
     * list, so callers always receive a rule.
     */
    TrainerPresentationConfig.Rule rule(TrainerPresentationConfig presentation) {
        return selected >= 0 && selected < presentation.rules().size()
                ? presentation.rules().get(selected)
                : TrainerPresentationConfig.Rule.defaults();
    }

    /**
     * Copies the list and swaps in the edited rule at the selected index, first passing the old
     * and new rule to ruleLabels.replaceChecked; when the selection is out of range, the result
     * holds the same rules unchanged.
     */
    TrainerPresentationConfig replace(TrainerPresentationConfig presentation, TrainerPresentationConfig.Rule current) {
        var rules = new ArrayList<>(presentation.rules());
        if (selected >= 0 && selected < rules.size()) {
            ruleLabels.replaceChecked(rules.get(selected), current);
            rules.set(selected, current);
        }
        return new TrainerPresentationConfig(rules);
    }

    /**
     * Config from the last build; render rebuilds the list rows from it without being handed the
     * config again.
     */
    private TrainerPresentationConfig displayed = new TrainerPresentationConfig(List.of());

    void build(
            Ui ui,
            TrainerPresentationConfig presentation,
            int rounds,
            int x,
            int y,
            int width,
            int height,
            Consumer<TrainerPresentationConfig> change,
            Runnable presentations,
            Runnable designer) {
        rebuild = ui::rebuild;
        displayed = presentation;
        count = presentation.rules().size();
        // Keeps the selection valid after removals; with 3 rules and selected 5, it becomes 2.
        selected = Math.max(0, Math.min(selected, count - 1));
        listX = x;
        listY = y + 50;
        // One third of the width, clamped to 180..250; a width of 600 gives 200, and 900 gives
        // 250.
        listWidth = Math.min(250, Math.max(180, width / 3));
        listHeight = Math.max(1, height - 68);
        listBottom = y + height - 18;
        detailX = x + listWidth + 18;
        detailY = y;
        // Fills the space right of the list and the 18-pixel gap, capped at 360; a width of 600
        // with a 200-pixel list gives 382, capped to 360.
        detailWidth = Math.min(360, width - listWidth - 18);
        ui.heading(x, y, listWidth, "screen.cobble_npc.mid_presentation.rules");
        ui.heading(detailX, y, detailWidth, "screen.cobble_npc.mid_presentation.details");
        ui.divider(detailX - 9, y - 4, height);
        Font font = Minecraft.getInstance().font;
        // The remove action is offered only when there are rules to remove.
        List<String> listActions = count > 0 ? List.of(tr("add").getString(), tr("remove").getString()) : List.of(tr("add").getString());
        LabelFlowLayout.Flow listButtons = LabelFlowLayout.actions(listActions, x, y + 20, listWidth, 6, 40, 120, font::width);
        var addButton = listButtons.cells().get(0);
        // If the action buttons wrap onto more lines, the list top moves down to stay 10 pixels
        // below them, and the height is recomputed from the fixed bottom.
        listY = Math.max(y + 50, listButtons.bottom() + 10);
        listHeight = Math.max(1, listBottom - listY);
        ui.button(addButton.x(), addButton.y(), addButton.width(), addButton.height(), tr("add"), () -> {
            // Adding stops at 48 rules, the same number that is passed to ruleLabels.editing.
            if (count >= 48) return;
            var rules = new ArrayList<>(presentation.rules());
            rules.add(TrainerPresentationConfig.Rule.defaults());
            // The new rule becomes the selection and is flagged for reveal, so the rebuilt list
            // scrolls to it.
            selected = rules.size() - 1;
            revealSelected = true;
            change.accept(new TrainerPresentationConfig(rules));
            ui.rebuild();
        });
        if (count > 0) {
            ui.button(listButtons.cells().get(1).x(), listButtons.cells().get(1).y(), listButtons.cells().get(1).width(), listButtons.cells().get(1).height(), tr("remove"), () -> {
                var rules = new ArrayList<>(presentation.rules());
                // Removing from the highest index down keeps the lower indices valid during the
                // loop; checks are cleared afterwards because the indices have shifted.
                for (int index = rules.size() - 1; index >= 0; index--) if (ruleLabels.checked(index)) rules.remove(index);
                ruleLabels.clearChecks();
                change.accept(new TrainerPresentationConfig(rules));
                ui.rebuild();
            }).active = ruleLabels.anyChecked();
        }
        // Any rule list the label list emits replaces the whole config, followed by a rebuild.
        ruleLabels.editing("cobble.presentation_rules",
                presentation.rules(), () -> {}, rules -> {
                    change.accept(new TrainerPresentationConfig(rules));
                    ui.rebuild();
                }, 48);
        configureRuleLabels();
        // Choosing a row changes the selection and rebuilds, so the detail column shows that rule.
        ui.focus(ruleLabels, index -> {
            selected = index;
            ui.rebuild();
        });
        // With no rules only the author button is shown, and the detail controls are skipped.
        if (count == 0) {
            ui.button(detailX, y + 24, compactWidth(detailWidth, tr("author")), tr("author"), designer);
            return;
        }
        var current = rule(presentation);
        // Each detail control builds a complete new Rule that copies the unchanged fields from
        // current, replaces the selected rule through replace, and rebuilds.
        Consumer<TrainerPresentationConfig.Rule> apply = next -> {
            change.accept(replace(presentation, next));
            ui.rebuild();
        };
        // Running y cursor; each control takes 32 pixels.
        int fields = y + 24;
        ui.toggle(
                detailX,
                fields,
                detailWidth,
                tr("state"),
                current::enabled,
                () -> apply.accept(new TrainerPresentationConfig.Rule(
                        !current.enabled(), current.round(), current.trigger(), current.value(), current.profile())));
        fields += 32;
        var roundOptions = new ArrayList<EditorChoiceMenu.Option>();
        // Options run from 0 to rounds, where 0 is labelled as all rounds; rounds = 3 gives the
        // four values "0" to "3".
        for (int index = 0; index <= rounds; index++) {
            roundOptions.add(new EditorChoiceMenu.Option(
                    Integer.toString(index),
                    (index == 0 ? tr("all_rounds") : tr("round", index)).getString()));
        }
        // The chosen value is parsed back to an int; the option values are only the integer
        // strings built above.
        ui.choice(detailX, fields, detailWidth, tr("round_label"), Integer.toString(current.round()), roundOptions, value -> apply.accept(
                new TrainerPresentationConfig.Rule(
                        current.enabled(),
                        Integer.parseInt(value),
                        current.trigger(),
                        current.value(),
                        current.profile())));
        fields += 32;
        ui.choice(
                detailX,
                fields,
                detailWidth,
                tr("trigger_label"),
                current.trigger(),
                List.of(
                        new EditorChoiceMenu.Option("remaining", tr("trigger.remaining").getString()),
                        new EditorChoiceMenu.Option(
                                "party_slot",
                                tr("trigger.party_slot").getString())),
                value -> apply.accept(
                        new TrainerPresentationConfig.Rule(
                                current.enabled(), current.round(), value, current.value(), current.profile())));
        fields += 32;
        var targetOptions = new ArrayList<EditorChoiceMenu.Option>();
        // Targets 1 to 6 are labelled with a translation keyed by the current trigger name, so the
        // labels follow the trigger choice.
        for (int index = 1; index <= 6; index++) {
            targetOptions.add(new EditorChoiceMenu.Option(
                    Integer.toString(index), tr(current.trigger(), index).getString()));
        }
        ui.choice(detailX, fields, detailWidth, tr("target_label"), Integer.toString(current.value()), targetOptions, value -> apply.accept(
                new TrainerPresentationConfig.Rule(
                        current.enabled(),
                        current.round(),
                        current.trigger(),
                        Integer.parseInt(value),
                        current.profile())));
        fields += 32;
        // Extra 12-pixel gap before the presentation heading.
        fields += 12;
        ui.heading(detailX, fields, detailWidth, "screen.cobble_npc.setting.presentation");
        fields += 24;
        ui.profile(detailX, fields, detailWidth, current.profile(), presentations);
        int designerWidth = compactWidth(detailWidth, tr("author"));
        int designerHeight = LabelFlowLayout.controlHeight(
                tr("author").getString(), designerWidth, 12, 20, font::width);
        ui.button(detailX, fields + 32, designerWidth, designerHeight, tr("author"), designer);
        // Where the detail controls end; render starts the help text here.
        detailBottom = fields + 32 + designerHeight + 14;
    }

    /**
     * Builds one row per rule of the displayed config, with the name line "n. <trigger text>" and
     * a detail line giving a disabled marker, the round and the profile (or "unassigned" when
     * blank). It is called from both build and render, so the list tracks the last built config.
     */
    private void configureRuleLabels() {
        var rows = new ArrayList<DrmLabelList.Entry>();
        for (int index = 0; index < displayed.rules().size(); index++) {
            var rule = displayed.rules().get(index);
            // Numbering is 1-based, so index 0 shows as "1. ".
            var name = Component.literal(index + 1 + ". " + tr(rule.trigger(), rule.value()).getString());
            var round = (rule.round() == 0 ? tr("all_rounds") : tr("round", rule.round())).getString();
            var profile = rule.profile().isBlank() ? tr("unassigned").getString() : rule.profile();
            // A disabled rule for round 2 with profile "boss" reads "<disabled> · <round 2> ·
            // boss"; enabled rules omit the first part.
            var detail = Component.literal((rule.enabled() ? "" : tr("disabled").getString() + " · ") + round + " · " + profile);
            rows.add(new DrmLabelList.Entry(name, detail, ItemStack.EMPTY, true));
        }
        ruleLabels.editChecks(displayed.rules(), rebuild);
        ruleLabels.entries(rows);
        ruleLabels.bounds(Minecraft.getInstance().font, listX, listY, listWidth, listHeight);
        if (revealSelected) {
            ruleLabels.reveal(selected);
            revealSelected = false;
        }
    }

    void render(GuiGraphics graphics) {
        Font font = Minecraft.getInstance().font;
        configureRuleLabels();
        ruleLabels.draw(graphics, font, selected, -10_000, -10_000);
        var paragraphs = new ArrayList<DrmLabelDocument.Paragraph>();
        // No detail controls were laid out for an empty list, so the help text starts at a fixed
        // 58 pixels below the detail top.
        if (count == 0) {
            paragraphs.add(new DrmLabelDocument.Paragraph(tr("empty"), -5326907));
            detailBottom = detailY + 58;
        } else {
            paragraphs.add(new DrmLabelDocument.Paragraph(tr("help"), -5326907));
        }
        // The height is kept at least 1 even when the help top lies below the list bottom.
        helpDocument.content(font, detailX, detailBottom, detailWidth,
                Math.max(1, listBottom - detailBottom), paragraphs);
        helpDocument.draw(graphics, font);
        if (count == 0) {
            DrmLabelFlow.draw(graphics, font, tr("empty_list"), listX + 7, listY + 28,
                    listWidth - 14, -5326907);
        }
    }

    /**
     * The help document and the list's own click handling get the first chance; if neither
     * consumes the click, a hit on a row selects it, and a miss returns false. Selection set here
     * does not trigger a rebuild.
     */
    boolean click(double x, double y) {
        if (helpDocument.click(x, y, 0) || ruleLabels.click(x, y, 0)) return true;
        int hit = ruleLabels.at(x, y);
        if (hit < 0) return false;
        selected = hit;
        return true;
    }

    boolean scroll(double mouseX, double mouseY, double vertical) {
        // Short-circuit order: the help document gets the wheel first, and the list only sees it
        // if the help document declined.
        return helpDocument.wheel(mouseX, mouseY, vertical) || ruleLabels.wheel(mouseX, mouseY, vertical);
    }

    boolean drag(double mouseX, double mouseY, int button) {
        return helpDocument.drag(mouseX, mouseY, button) || ruleLabels.drag(mouseX, mouseY, button);
    }

    boolean release(int button) {
        return helpDocument.release(button) || ruleLabels.release(button);
    }

    /**
     * Caps the available width at 220 before DrmEditorUi sizes the button to its label.
     */
    private static int compactWidth(int available, Component label) {
        return DrmEditorUi.contentButtonWidth(Math.min(220, available), label);
    }

    /**
     * Lays out a label and a button, side by side when there is room and stacked otherwise, and
     * returns the vertical space used including spacing.
     */
    private static int row(Ui ui, int x, int y, int width, String key, Component value, Runnable action) {
        Font font = Minecraft.getInstance().font;
        Component label = Component.translatable("screen.cobble_npc.mid_presentation." + key);
        // The label width is capped at 82 so it ends before the control, which starts at x + 88.
        int labelWidth = Math.min(82, Math.max(1, width - 48));
        int labelHeight = DrmLabelFlow.height(font, label, labelWidth);
        int controlWidth = compactWidth(width - 88, value);
        int controlHeight = LabelFlowLayout.controlHeight(value.getString(), controlWidth, 12, 20, font::width);
        // Side by side requires at least 140 pixels and a label no taller than 20; a 200-wide row
        // with a one-line label returns max(label, control) + 12.
        if (width >= 140 && labelHeight <= 20) {
            int rowHeight = Math.max(labelHeight, controlHeight);
            ui.label(x, y + (rowHeight - font.lineHeight) / 2, labelWidth, "screen.cobble_npc.mid_presentation." + key);
            ui.button(x + 88, y, controlWidth, controlHeight, value, action);
            return rowHeight + 12;
        }
        ui.label(x, y + (labelHeight - font.lineHeight) / 2, width, "screen.cobble_npc.mid_presentation." + key);
        ui.button(x, y + labelHeight + 4, compactWidth(width, value), controlHeight, value, action);
        // Stacked height is the label, a 4-pixel gap, the control and 12 pixels below: labelHeight
        // + controlHeight + 16.
        return labelHeight + controlHeight + 16;
    }

    /**
     * Also receives trigger names such as "remaining" as keys, so they resolve under the same
     * prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.cobble_npc.mid_presentation." + key, args);
    }
}
