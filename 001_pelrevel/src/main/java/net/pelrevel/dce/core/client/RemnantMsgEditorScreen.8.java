package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private boolean obscuredMessageBoxVisible;
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    /**
     * Membership is by object identity, so two boxes that compare equal are still kept apart. This
     * holds the edit boxes that belong to the popup layer.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private MultiLineEditBox messageBox;
    private boolean awaitingInitialMessage;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String selectFlyoutKey = "";
    private int selectedMessageAction;

    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
        /**
         * When there are more rows than fit, 10 px is set aside for the scrollbar, and the width
         * never drops below 24. For example, a width of 180 with 12 rows and 8 visible gives 170.
         */
        int contentWidth(int total) { return Math.max(24, width - (total > visibleRows ? 10 : 0)); }
    }
    private static final class FieldStyle {
        EditBox box; int x; int y; int width; int height;
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }
    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {}

    private void renderRegisteredWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (FieldStyle field : fieldStyles) {
            // Only render fields that belong to the layer currently being drawn (base or popup).
            if (activeLabels == popupLabels != popupNativeKeys.contains(field.box)) {
                // Equality binds tighter than !=, so this reads as (drawing popup) != (field is a
                // popup key). A field is skipped whenever its popup membership differs from the
                // layer being drawn.
                continue;
            }
            // Whatever clip returns is handed back to unclip. The finally block makes sure the
            // clip is undone even if a widget's render throws.
            boolean labelClip = activeLabels.clip(graphics, field.box);
            try {
                field.box.render(graphics, mouseX, mouseY, partialTick);
            } finally {
                activeLabels.unclip(graphics, labelClip);
            }
        }
        // The message box is drawn only on the base layer, and through renderMessageBoxText rather
        // than its own render.
        if (activeLabels == baseLabels && messageBox != null) {
            boolean labelClip = baseLabels.clip(graphics, messageBox);
            try {
                renderMessageBoxText(graphics);
            } finally {
                baseLabels.unclip(graphics, labelClip);
            }
        }
    }

    /**
     * Paint order matters here: backdrops first, then boxes and message text, then buttons on top.
     */
    private void renderObscuredControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box().render(graphics, mouseX, mouseY, partialTick);
        }
        if (obscuredMessageBoxVisible && messageBox != null) {
            renderMessageBoxText(graphics);
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    private void drawLeftPanel(GuiGraphics graphics, RemnantLayout layout) {
        int x = layout.leftX() + 12;
        int y = layout.top() + 12;
        int w = layout.leftW() - 24;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.pages_600584"), x, y, completeCaptionWidth(x), -7489537, false);
        int ty = y + 164;
        // A blank file name is shown as unsaved. Wrapped lines step down 11 px each.
        String file = loadedFile.isBlank() ? DochiGameEditorText.translate("dochi.editor.form.unsaved") : loadedFile;
        for (String line : EditorFormStyle.wrap(font, file, w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
        ty += 16;
        remnantCaption(graphics, "ID", x, ty, completeCaptionWidth(x), -7489537, false);
        ty += 16;
        for (String line : EditorFormStyle.wrap(font, string("id", ""), w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
    }

    private void drawMainPanel(GuiGraphics graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        // Any page not listed here falls back to the message panel. The title is drawn after the
        // panel so it sits on top.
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

    private void drawMessagePanel(GuiGraphics graphics, RemnantLayout layout) {
        // Until the initial message arrives, only the loading text is shown.
        if (awaitingInitialMessage) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.list.loading"), layout.mainX() + 18, layout.top() + 58, 240, DrmUiTextColors.secondary(), false);
            return;
        }
        int x = layout.mainX();
        int y = layout.top();
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.hud_maker.currency.name"), x + 18, y + 58, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.teleporter_editor.field.gui"), x + 18, y + 90, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.message"), x + 18, y + 144, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
    }

    private void drawRulePanelBoundaries(GuiGraphics graphics, RemnantLayout layout) {
        if (!hasEditableListPage()) {
            return;
        }
        // Dividers appear only on list pages. The vertical divider at +192 separates the list from
        // the detail column at +204, and its height is at least 1.
        DrmUiSkinRenderer.drawClientDivider(graphics, layout.mainX() + 8, layout.top() + 66, layout.mainW() - 16, -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.mainX() + 192, layout.top() + 70, Math.max(1, layout.bottom() - layout.top() - 78), -11181710);
    }

    private void drawConditionPanel(GuiGraphics graphics, RemnantLayout layout, boolean useConditions, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(conditions.size());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.teleporter_editor.conditions.list"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (conditions.size() == 0) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.no_conditions_e3c598"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, conditions, false, conditionIndex(useConditions));
        int detailX = x + 204;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.condition_detail_956a30"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, conditionDetailLabels(selected));
        if ("cnpc_stored_data".equals(conditionType(selected))) {
            // A missing CustomNPCs mod takes precedence over the scope check. An empty string
            // means there is no warning to show, and the scope defaults to "player".
            String warning = !DochiPlatform.isModLoaded("customnpcs")
                    ? translated("screen.dochi.condition.customnpcs_unavailable", "CustomNPCs is unavailable; this condition evaluates false.")
                    : "context_entity".equals(DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")))
                    ? translated("screen.dochi.condition.context_entity_required", "Context Entity requires an NPC-driven check.")
                    : "";
            if (!warning.isBlank()) {
                remnantCaption(graphics, warning, detailX, y + 288, completeCaptionWidth(detailX), -19861, false);
            }
        }
    }

    private void drawActionPanel(GuiGraphics graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(actions.size());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.action_list_67f349"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (actions.size() == 0) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.no_actions_b6403c"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, actions, true, selectedMessageAction);
        int detailX = x + 204;
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.action_detail_8c01e1"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, actionDetailLabels(selected));
    }

    private String[] conditionDetailLabels(JsonObject condition) {
        String[] labels = RemnantMsgConditionPanel.detailLabels(condition);
        // Labels 1 and 2 are swapped only for cnpc_stored_data, and only when there are at least
        // three labels, so a shorter array is left as is.
        if ("cnpc_stored_data".equals(conditionType(condition)) && labels.length > 2) {
            String swap = labels[1];
            labels[1] = labels[2];
            labels[2] = swap;
        }
        return labels;
    }

    private String[] actionDetailLabels(JsonObject action) { return RemnantMsgActionPanel.detailLabels(action); }

    private void drawDetailLabels(GuiGraphics graphics, int x, int y, String... labels) {
        for (int i = 0; i < labels.length; i++) {
            // The translation key comes from the label, lowercased with Locale.ROOT so the result
            // does not depend on the user's locale. Each run of characters other than a-z and 0-9
            // becomes one underscore, so "Stored Key" maps to dochi.remnant.field.stored_key. The
            // raw label is the fallback, and rows are 32 px apart.
            remnantCaption(graphics, DochiGameEditorText.translateOrFallback("dochi.remnant.field." + labels[i].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_"), labels[i]), x, y + i * 32, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private void drawRightPanel(GuiGraphics graphics, RemnantLayout layout) {
        int x = layout.rightX() + 12;
        int y = layout.top() + 12;
        int w = layout.rightW() - 24;
        // While a select flyout is open, the right panel shows only its header.
        if (!selectFlyoutKey.isBlank()) {
            remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.select_value_9f8937"), x, y, completeCaptionWidth(x), -7489537, false);
            return;
        }
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.json_static_09e46c"), x, y, completeCaptionWidth(x), -7489537, false);
        // The width is rounded down to a multiple of 6 with a floor of 48. For example, w = 100
        // gives 16 * 6 = 96, and w = 20 gives 8 * 6 = 48.
        remnantCaption(graphics, string("name", ""), x, y + 38, Math.max(12, Math.max(8, w / 6) * 6), -5767312, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.enabled_0af149") + onOff(bool("enabled", true)), x, y + 54, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, "GUI: " + string("gui", ""), x, y + 70, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // The gates default to off, while enabled defaults to on.
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.use_gate_bb71ab") + onOff(bool("useConditionsEnabled", false)) + " / " + modeText("useConditionMode"), x, y + 110, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.use_conditions_5f1c23") + array("useConditions").size(), x, y + 126, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_gate_d80db9") + onOff(bool("messageConditionsEnabled", false)) + " / " + modeText("messageConditionMode"), x, y + 158, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_conditions_4bb4e7") + array("messageConditions").size(), x, y + 174, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.view_actions_74799b") + onOff(bool("messageActionsEnabled", false)), x, y + 206, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, triggerLabel(), x, y + 222, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.labels.actions_5ae924") + array("messageActions").size(), x, y + 238, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * The message box is left out because renderMessageBoxText draws its frame and text instead.
     */
    private void renderWidgetsExceptMessageBox(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (listener == messageBox) {
                continue;
            }
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderChildWidget(GuiEventListener listener, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderMessageBoxText(GuiGraphics graphics) {
        if (messageBox == null) {
            return;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        // The area is at least 32 px in each direction. The frame extends 2 px beyond it and the
        // text is inset by 4 px.
        int w = Math.max(32, widgetWidth(messageBox, 120));
        int h = Math.max(32, widgetHeight(messageBox, 48));
        boolean focused = isFocusedWidget(messageBox);
        // Fall back to a plain box when the skin does not draw the text field.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, w + 4, h + 4, focused)) {
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, focused ? -15325896 : -16249580);
            graphics.renderOutline(x - 2, y - 2, w + 4, h + 4, focused ? -6437377 : -10853005);
        }
        MultilineTextField textField = multilineTextField(messageBox);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        // When the text field or its lines cannot be obtained, only the frame is drawn and the
        // scrollbar is skipped.
        if (textField != null && lines != null) {
            int textX = x + 4;
            int textY = y + 4;
            int textW = Math.max(1, w - 8);
            int textH = Math.max(1, h - 8);
            // The scroll offset is rounded to a whole pixel so line positions stay integral.
            int scroll = (int) Math.round(multilineScrollAmount(messageBox));
            int cursor = multilineTextCursor(textField);
            // Blink the cursor every 300 ms while focused.
            boolean showCursor = focused && System.currentTimeMillis() / 300L % 2L == 0L;
            Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
            int selectionStart = selection == null ? -1 : stringViewBegin(selection);
            int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
            int lineIndex = 0;
            boolean cursorDrawn = false;
            for (Object line : lines) {
                int begin = stringViewBegin(line);
                int end = stringViewEnd(line);
                // Lines are 9 px tall and shifted up by the scroll amount. The index advances even
                // for lines that are not drawn, so visible lines keep their true position.
                int lineY = textY + lineIndex * 9 - scroll;
                lineIndex++;
                // Skip lines scrolled outside the visible text area.
                if (lineY + 9 >= textY && lineY <= textY + textH) {
                    // Line views are clamped to the current value so that substring cannot throw
                    // when they run past the text. The end is never allowed below the begin.
                    int safeBegin = clamp(begin, 0, value.length());
                    int safeEnd = clamp(end, safeBegin, value.length());
                    if (selection != null) {
                        // A selection can run in either direction, so its ends are ordered first
                        // and then cut to this line's range. An empty intersection draws no
                        // highlight.
                        int highlightStart = Math.max(safeBegin, Math.min(selectionStart, selectionEnd));
                        int highlightEnd = Math.min(safeEnd, Math.max(selectionStart, selectionEnd));
                        if (highlightStart < highlightEnd) {
                            int highlightX1 = textX + font.width(value.substring(safeBegin, highlightStart));
                            int highlightX2 = textX + font.width(value.substring(safeBegin, highlightEnd));
                            graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                        }
                    }
                    if (safeBegin < safeEnd) {
                        drawStyledMessageTextRange(graphics, value, safeBegin, safeEnd, textX, lineY, -2039584);
                    }
                    int safeCursor = clamp(cursor, 0, value.length());
                    // A cursor at the end of one line has the same offset as the start of the next
                    // wrapped line. The cursorDrawn flag keeps it on the first matching line only.
                    if (!cursorDrawn && showCursor && safeCursor >= safeBegin && safeCursor <= safeEnd) {
                        int cursorX = textX + font.width(value.substring(safeBegin, safeCursor));
                        // The cursor is kept inside the text area even when the measured width
                        // runs past the right edge.
                        cursorX = Math.min(textX + textW - 1, Math.max(textX, cursorX));
                        graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, -1);
                        cursorDrawn = true;
                    }
                }
            }
            EditorMultilineScrollbar.draw(graphics, messageBox);
            return;
        }
    }

    private void drawStyledMessageTextRange(GuiGraphics graphics, String text, int start, int end, int x, int y, int defaultColor) {
        // Style spans cover the whole text, and the line range is then drawn in runs that share
        // one style.
        List<EditorTextStyleSpan> spans = messageTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = messageStyleAt(spans, start);
        int cursorX = x;
        int codePoint;
        // Draw runs of code points that share the same style as one segment.
        for (int offset = start; offset < end; offset += Character.charCount(codePoint)) {
            EditorTextStyleSpan nextStyle = messageStyleAt(spans, offset);
            if (!sameMessageTextStyle(active, nextStyle)) {
                // The returned width moves the next segment to the right.
                cursorX += drawStyledMessageSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            // This assignment must stay the last statement of the body, because the loop increment
            // reads it. Stepping by Character.charCount keeps surrogate pairs whole, so a segment
            // never splits a code point.
            codePoint = text.codePointAt(offset);
        }
        // This flushes the last run. When start equals end, nothing is drawn.
        if (segmentStart < end) {
            drawStyledMessageSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }
}
