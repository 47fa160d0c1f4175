/*
 * Draws an editor screen for one message record held as JSON, split into a left panel (file name
 * and ID), a main panel whose content follows the page field (message fields, use conditions,
 * message conditions or message actions) and a right panel that either summarizes the record or
 * shows a value-selection caption. Text boxes registered in fieldStyles are drawn in separate base
 * and popup passes, chosen by which label flow activeLabels points to and by membership in
 * popupNativeKeys. The multiline message box is left out of the ordinary child-widget loop and
 * painted by hand: frame, selection highlight, styled text segments, blinking cursor and
 * scrollbar.
 */
package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7530;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    /**
     * Text boxes with their stored position and size, walked on every renderRegisteredWidgets
     * pass; each box is drawn in only one of the two passes, depending on popupNativeKeys.
     */
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * Buttons and fields kept apart from the normal pass and drawn only by renderObscuredControls.
     */
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    /**
     * Gates redrawing the message box inside renderObscuredControls; the base pass draws it
     * regardless of this flag.
     */
    private boolean obscuredMessageBoxVisible;
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    /**
     * Compared by reference against popupLabels and baseLabels to tell which pass is running, so
     * it must always point at one of those two exact objects.
     */
    private EditorOwnerTextFlow activeLabels = baseLabels;
    /**
     * Identity-based set of text boxes that belong to the popup pass; membership follows the
     * object reference, not equals, so only the exact box instances added here count.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Not part of fieldStyles; painted only through renderMessageBoxText, and every use checks it
     * for null first.
     */
    private class_7529 messageBox;
    /**
     * While true, the message page shows only a loading caption instead of its field labels.
     */
    private boolean awaitingInitialMessage;
    /**
     * Shown wrapped in the left panel; a blank value is replaced by the translated unsaved label.
     */
    private String loadedFile = "sample_message.json";
    /**
     * Any value other than the three condition/action page names falls through to the message
     * panel in drawMainPanel.
     */
    private String page = "message";
    /**
     * When non-blank, the right panel shows only the select-value caption and skips the whole
     * record summary.
     */
    private String selectFlyoutKey = "";
    /**
     * Row index passed to drawCompleteEditList as the highlighted action on the actions page.
     */
    private int selectedMessageAction;

    /**
     * Column geometry shared by the panel drawing methods; top and bottom bound all three columns.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
                                 int rightW) {
    }

    @Environment(EnvType.CLIENT)
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

        /**
         * Takes 10 pixels off the width when there are more entries than visible rows, never going
         * below 24: width 180 with 12 entries and 8 rows gives 170, while width 30 with overflow
         * gives 20, raised to 24.
         */
        int contentWidth(int total) {
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }

    /**
     * Mutable counterpart of a record: its fields are not final, so a box, position or size can be
     * reassigned after creation while the accessors keep record-style names.
     */
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        class_342 box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    /**
     * Style for a range of message characters; drawStyledMessageTextRange compares the styles
     * found at successive offsets to decide where one drawn segment ends.
     */
    @Environment(EnvType.CLIENT)
    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline,
                                       boolean strikethrough) {
    }

    /**
     * Draws only the fields of the current pass: with activeLabels on popupLabels only boxes in
     * popupNativeKeys, otherwise only boxes not in it, and the message box only in the base pass.
     */
    private void renderRegisteredWidgets(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        boolean popupPass = activeLabels == popupLabels;
        for (FieldStyle field : fieldStyles) {
            // Skips a box whenever its set membership disagrees with the pass type; a popup box in
            // the base pass gives true != true... false != true, so it is skipped.
            if (popupPass != popupNativeKeys.contains(field.box)) {
                continue;
            }
            // Clipping is undone in finally so a throwing widget cannot leave the clip active for
            // everything drawn afterwards; the flag returned by clip tells unclip whether anything
            // was pushed.
            boolean clip = activeLabels.clip(graphics, field.box);
            try {
                field.box.method_25394(graphics, mouseX, mouseY, partialTick);
            } finally {
                activeLabels.unclip(graphics, clip);
            }
        }
        if (activeLabels == baseLabels && messageBox != null) {
            boolean clip = baseLabels.clip(graphics, messageBox);
            try {
                renderMessageBoxText(graphics);
            } finally {
                baseLabels.unclip(graphics, clip);
            }
        }
    }

    /**
     * Draws backdrops first, then boxes, then the optional message box, and buttons last so they
     * sit on top; unlike the registered pass, no clipping is applied here.
     */
    private void renderObscuredControls(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box().method_25394(graphics, mouseX, mouseY, partialTick);
        }
        if (obscuredMessageBoxVisible && messageBox != null) {
            renderMessageBoxText(graphics);
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    /**
     * Lays captions out downward: each wrapped line advances 11 pixels and sections are 16 apart,
     * so a file name wrapping to two lines puts the ID heading at y+202 and its first line at
     * y+218.
     */
    private void drawLeftPanel(class_332 graphics, RemnantLayout layout) {
        int x = layout.leftX() + 12;
        int y = layout.top() + 12;
        int w = layout.leftW() - 24;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.pages_600584"), x, y, completeCaptionWidth(x), -7489537, false);
        int ty = y + 164;
        String file = loadedFile.isBlank() ? DochiGameEditorText.translate("dochi.editor.form.unsaved") : loadedFile;
        for (String line : EditorFormStyle.wrap(field_22793, file, w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
        ty += 16;
        remnantCaption(graphics, "ID", x, ty, completeCaptionWidth(x), -7489537, false);
        ty += 16;
        for (String line : EditorFormStyle.wrap(field_22793, string("id", ""), w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
    }

    /**
     * The page body is drawn first and the page title after it, so the title is painted over any
     * body content at the same spot.
     */
    private void drawMainPanel(class_332 graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        if ("use_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, true, mouseX, mouseY);
        } else if ("message_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, false, mouseX, mouseY);
        } else if ("message_actions".equals(page)) {
            drawActionPanel(graphics, layout, mouseX, mouseY);
        } else {
            drawMessagePanel(graphics, layout);
        }
        remnantCaption(graphics, pageTitle(), x + 12, y + 12, completeCaptionWidth(x + 12), -7489537, false);
    }

    /**
     * Draws labels only; the input widgets next to them are drawn by the widget passes. While
     * loading it returns before any label is drawn.
     */
    private void drawMessagePanel(class_332 graphics, RemnantLayout layout) {
        if (awaitingInitialMessage) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.list.loading"), layout.mainX() + 18, layout.top() + 58, 240, DrmUiTextColors.secondary(), false);
            return;
        }
        int x = layout.mainX();
        int y = layout.top();

        remnantCaption(graphics, DochiGameEditorText.translate("dochi.hud_maker.currency.name"), x + 18, y + 58, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);

        remnantCaption(graphics, DochiGameEditorText.translate("dochi.teleporter_editor.field.gui"), x + 18, y + 90, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);

        remnantCaption(graphics, DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.message"), x + 18, y + 144,
                completeCaptionWidth(x + 18),
                DrmUiTextColors.primary(), false);
    }

    /**
     * Dividers appear only on pages that hasEditableListPage accepts; the vertical one starts at
     * top+70 with height bottom-top-78, so top 20 and bottom 300 give 202 pixels, floored at 1 for
     * short panels.
     */
    private void drawRulePanelBoundaries(class_332 graphics, RemnantLayout layout) {
        if (!hasEditableListPage())
            return;

        DrmUiSkinRenderer.drawClientDivider(graphics, layout.mainX() + 8, layout.top() + 66, layout.mainW() - 16,
                -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.mainX() + 192, layout.top() + 70,
                Math.max(1, layout.bottom() - layout.top() - 78),
                -11181710);
    }

    /**
     * Shared by both condition pages; useConditions chooses the JSON array and the selected index,
     * giving the same layout for use and message conditions.
     */
    private void drawConditionPanel(class_332 graphics, RemnantLayout layout, boolean useConditions, int mouseX,
                                    int mouseY) {
        int x = layout.mainX();
        int y = layout.top();

        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        var list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(conditions.size());

        remnantCaption(graphics, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"), listX + 28, y + 74,
                completeCaptionWidth(listX + 28),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // An empty array adds a placeholder caption, but the list is still drawn below it.
        if (conditions.size() == 0) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.no_conditions_e3c598"),
                    listX, listY + 12,
                    completeCaptionWidth(listX),
                    DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }

        drawCompleteEditList(graphics, list, conditions, false, conditionIndex(useConditions));

        int detailX = x + 204;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.condition_detail_956a30"), detailX, y + 74,
                completeCaptionWidth(detailX),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // With no selected condition, only the headings and list are drawn and the detail labels
        // and warning are skipped.
        JsonObject selected = selectedCondition(useConditions);
        if (selected == null)
            return;
        drawDetailLabels(graphics, detailX, y + 96, conditionDetailLabels(selected));

        // Chooses at most one warning: CustomNPCs not loaded gives the unavailable text; otherwise
        // a scope that normalizes to context_entity (absent scope defaults to player) gives the
        // context text; otherwise the warning is blank and nothing is drawn.
        if ("cnpc_stored_data".equals(conditionType(selected))) {
            String warning = !FabricLoader.getInstance().isModLoaded("customnpcs") ? translated(
                    "screen.dochi.condition.customnpcs_unavailable",
                    "CustomNPCs is unavailable; this condition evaluates false.") : "context_entity".equals(
                    DialogueConditionPanel.normalizeScope(string(selected, "scope", "player"))) ? translated(
                    "screen.dochi.condition.context_entity_required",
                    "Context Entity requires an NPC-driven check.") : "";
            if (!warning.isBlank())
                remnantCaption(graphics, warning, detailX, y + 288, completeCaptionWidth(detailX), -19861, false);
        }
    }

    /**
     * Mirrors drawConditionPanel for the messageActions array, but takes the highlighted row from
     * selectedMessageAction.
     */
    private void drawActionPanel(class_332 graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();

        var actions = array("messageActions");
        var list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(actions.size());

        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.action_list_67f349"), listX + 28, y + 74,
                completeCaptionWidth(listX + 28),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (actions.size() == 0) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.no_actions_b6403c"),
                    listX, listY + 12,
                    completeCaptionWidth(listX),
                    DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }

        drawCompleteEditList(graphics, list, actions, true, selectedMessageAction);

        int detailX = x + 204;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.action_detail_8c01e1"), detailX, y + 74,
                completeCaptionWidth(detailX),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedAction();
        if (selected == null)
            return;
        drawDetailLabels(graphics, detailX, y + 96, actionDetailLabels(selected));
    }

    /**
     * For cnpc_stored_data conditions with at least three labels, the second and third are swapped
     * in place, so [A, B, C] becomes [A, C, B]; other types pass through unchanged.
     */
    private String[] conditionDetailLabels(JsonObject condition) {
        String[] labels = RemnantMsgConditionPanel.detailLabels(condition);
        if ("cnpc_stored_data".equals(conditionType(condition)) && labels.length > 2) {
            String swap = labels[1];
            labels[1] = labels[2];
            labels[2] = swap;
        }
        return labels;
    }

    private String[] actionDetailLabels(JsonObject action) {
        return RemnantMsgActionPanel.detailLabels(action);
    }

    /**
     * Builds each translation key by lowercasing the label and replacing runs of non-alphanumeric
     * characters with one underscore, so "Stored Key" looks up dochi.remnant.field.stored_key and
     * falls back to the raw label; rows are 32 pixels apart.
     */
    private void drawDetailLabels(class_332 graphics, int x, int y, String... labels) {
        for (int i = 0; i < labels.length; i++) {
            remnantCaption(graphics, DochiGameEditorText.translateOrFallback(
                            "dochi.remnant.field." + labels[i].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_"),
                            labels[i]),
                    x, y + i * 32, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    /**
     * Summarizes the record from top to bottom; a missing enabled flag reads as on, while the use,
     * view and action gates read as off when absent.
     */
    private void drawRightPanel(class_332 graphics, RemnantLayout layout) {
        int x = layout.rightX() + 12;
        int y = layout.top() + 12;
        int w = layout.rightW() - 24;
        if (!selectFlyoutKey.isBlank()) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.select_value_9f8937"), x, y,
                    completeCaptionWidth(x), -7489537, false);
            return;
        }
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.json_static_09e46c"), x, y,
                completeCaptionWidth(x), -7489537, false);
        // The name caption's width is a multiple of 6 of at least 48: w 100 gives 16*6 = 96, and w
        // 30 gives 8*6 = 48.
        remnantCaption(graphics, string("name", ""), x, y + 38, Math.max(12, Math.max(8, w / 6) * 6), -5767312, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.enabled_0af149") + onOff(bool("enabled", true)), x,
                y + 54, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, "GUI: " + string("gui", ""), x, y + 70, completeCaptionWidth(x), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.use_gate_bb71ab") + onOff(bool("useConditionsEnabled", false)) + " / "
                + modeText("useConditionMode"), x, y + 110, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.use_conditions_5f1c23") + array("useConditions").size(), x, y + 126,
                completeCaptionWidth(x),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics,
                DochiGameEditorText.translate("dochi.editor.labels.view_gate_d80db9") + onOff(bool("messageConditionsEnabled", false)) + " / "
                        + modeText("messageConditionMode"),
                x, y + 158, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_conditions_4bb4e7") + array("messageConditions").size(), x, y + 174,
                completeCaptionWidth(x),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_actions_74799b") + onOff(bool("messageActionsEnabled", false)), x,
                y + 206, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, triggerLabel(), x, y + 222, completeCaptionWidth(x), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.actions_5ae924") + array("messageActions").size(), x, y + 238,
                completeCaptionWidth(x),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Walks the screen's child list and skips the message box by reference, because
     * renderMessageBoxText paints that box itself.
     */
    private void renderWidgetsExceptMessageBox(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_364 listener : method_25396()) {
            if (listener == messageBox)
                continue;
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Children that are not class_4068 instances are silently not drawn.
     */
    private void renderChildWidget(class_364 listener, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof class_4068 renderable) {
            renderable.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Paints the frame first; if the text field or its lines are unavailable it stops after the
     * frame, and the scrollbar is then not drawn either.
     */
    private void renderMessageBoxText(class_332 graphics) {
        if (messageBox == null) {
            return;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int w = Math.max(32, widgetWidth(messageBox, 120));
        int h = Math.max(32, widgetHeight(messageBox, 48));
        boolean focused = isFocusedWidget(messageBox);
        // When the skin renderer reports false, a fallback fill and outline are drawn 2 pixels
        // outside the box on every side.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, w + 4, h + 4, focused)) {
            graphics.method_25294(
                    x - 2,
                    y - 2,
                    x + w + 2,
                    y + h + 2,
                    focused ? -15325896 : -16249580);
            graphics.method_49601(
                    x - 2,
                    y - 2,
                    w + 4,
                    h + 4,
                    focused ? -6437377 : -10853005);
        }
        class_7530 textField = multilineTextField(messageBox);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) {
            return;
        }
        int textX = x + 4;
        int textY = y + 4;
        int textW = Math.max(1, w - 8);
        int textH = Math.max(1, h - 8);
        // The scroll amount is rounded to whole pixels before being subtracted from each line's y.
        int scroll = (int) Math.round(multilineScrollAmount(messageBox));
        int cursor = multilineTextCursor(textField);
        // The cursor blinks in 300 ms phases: it is shown when millis/300 is even, so 650 ms gives
        // 2 (shown) and 950 ms gives 3 (hidden).
        boolean showCursor = focused && System.currentTimeMillis() / 300L % 2L == 0L;
        // Selection ends are later ordered with min and max, so a backward selection whose start
        // lies after its end highlights correctly.
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        for (Object line : lines) {
            int begin = stringViewBegin(line);
            int end = stringViewEnd(line);
            // Lines are 9 pixels tall: the fourth line (index 3) with scroll 10 lands at textY+17.
            int lineY = textY + lineIndex++ * 9 - scroll;
            // Skip lines scrolled outside the visible text area.
            if (lineY + 9 < textY || lineY > textY + textH) {
                continue;
            }
            // Line bounds are clamped to the text so the substring calls cannot throw, and safeEnd
            // is never below safeBegin.
            int safeBegin = clamp(begin, 0, value.length());
            int safeEnd = clamp(end, safeBegin, value.length());
            if (selection != null) {
                int highlightStart = Math.max(safeBegin, Math.min(selectionStart, selectionEnd));
                int highlightEnd = Math.min(safeEnd, Math.max(selectionStart, selectionEnd));
                if (highlightStart < highlightEnd) {
                    // Highlight edges are found by measuring the width of the text from the line
                    // start up to each offset.
                    int highlightX1 = textX + field_22793.method_1727(value.substring(safeBegin, highlightStart));
                    int highlightX2 = textX + field_22793.method_1727(value.substring(safeBegin, highlightEnd));
                    graphics.method_25294(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            // Empty lines draw no text but can still receive the cursor below.
            if (safeBegin < safeEnd) {
                drawStyledMessageTextRange(graphics, value, safeBegin, safeEnd, textX, lineY, -2039584);
            }
            int safeCursor = clamp(cursor, 0, value.length());
            // An offset that is both one line's end and the next line's begin matches two lines;
            // cursorDrawn ensures only the first such visible line shows the cursor.
            if (!cursorDrawn && showCursor && safeCursor >= safeBegin && safeCursor <= safeEnd) {
                int cursorX = textX + field_22793.method_1727(value.substring(safeBegin, safeCursor));
                // Keeps the cursor inside the text area even when the measured width runs past its
                // right edge.
                cursorX = Math.min(textX + textW - 1, Math.max(textX, cursorX));
                graphics.method_25294(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xFFFFFFFF);
                cursorDrawn = true;
            }
        }
        // The scrollbar is drawn after the text so it is painted over any overflowing line.
        EditorMultilineScrollbar.draw(graphics, messageBox);
    }

    /**
     * Walks the range one code point at a time and flushes a segment each time the style changes,
     * advancing x by what drawStyledMessageSegment returns; with style A on 0–3 and B on 3–6,
     * "0–3" is drawn at x in A, then "3–6" after it in B.
     */
    private void drawStyledMessageTextRange(class_332 graphics, String text, int start, int end, int x, int y,
                                            int defaultColor) {
        List<EditorTextStyleSpan> spans = messageTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = messageStyleAt(spans, start);
        int cursorX = x;
        for (int offset = start; offset < end; ) {
            EditorTextStyleSpan nextStyle = messageStyleAt(spans, offset);
            if (!sameMessageTextStyle(active, nextStyle)) {
                cursorX += drawStyledMessageSegment(graphics, text.substring(segmentStart, offset), active, cursorX,
                        y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            // Stepping by code point keeps surrogate pairs together, so a segment boundary never
            // splits a character.
            offset += Character.charCount(text.codePointAt(offset));
        }
        // Draws the last pending segment, which the loop never flushes because no later style
        // change follows it.
        if (segmentStart < end) {
            drawStyledMessageSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

}
