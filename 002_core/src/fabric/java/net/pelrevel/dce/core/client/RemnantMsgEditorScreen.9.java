/*
 * Builds and edits the rich-text styling of a message draft in an editor screen. Style spans live
 * as JSON objects in the draft's "messageStyles" array. They are read back as spans for drawing
 * and written through RichTextStyleSupport when applied or when the text changes. A selection in
 * the multiline message box opens a floating style menu, and that menu keeps a working colour and
 * flag state until Apply commits it for the stored range. Drawing the menu records each control's
 * rectangle, and click handling hit-tests against those rectangles, so a frame must be drawn
 * before its controls can be clicked.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7530;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        /**
         * Hit-testing is delegated to the shared inside helper, so the rectangle's edge rules
         * match every other hit test in the screen.
         */
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Half-open character range: start is inclusive and end is exclusive, as messageStyleAt tests
     * index < end.
     */
    @Environment(EnvType.CLIENT)
    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline,
            boolean strikethrough) {
    }

    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    /**
     * Shared between drawing and click handling: drawTextStyleMenu registers the named regions
     * ("palette", "action:N") and handleTextStyleMenuClick asks it whether a point may act on
     * them.
     */
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    /**
     * False means styleLabels must be reset and given its region on the next menu draw; the flag
     * is cleared whenever the menu opens or closes.
     */
    private boolean completeStyleReady;
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private class_7529 messageBox;
    private String page = "message";
    private String status = "";
    /**
     * Non-null exactly while the style menu is open; the other rects below stay null until the
     * menu has been drawn once, which is why the click handler null-checks each of them.
     */
    private BlueprintRect textStyleRect;
    private BlueprintRect textStylePaletteRect;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    /**
     * The character range the menu will style; -1 means no range, which makes
     * applyTextStyleToSelection close the menu without writing anything.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    /**
     * Set by Clear; it only takes effect when Apply is pressed, and any palette or toggle change
     * cancels it.
     */
    private boolean textStyleClearPending;
    private boolean draggingMessageTextSelection;

    /**
     * Returns the drawn width so the caller can advance x to the next segment. A styled colour is
     * forced fully opaque, so 0x123456 is drawn as 0xFF123456. The formatting prefix is measured
     * together with the text, and underline and strikethrough are also drawn as one-pixel bars at
     * y+10 and y+5.
     */
    private int drawStyledMessageSegment(class_332 graphics, String segment, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) return 0;
        String render = messageStylePrefix(style) + segment;
        int color = style == null ? defaultColor : 0xFF000000 | (style.color() & 0x00FFFFFF);
        graphics.method_51433(field_22793, render, x, y, color, false);
        int width = field_22793.method_1727(render);
        if (style != null && style.underline()) graphics.method_25294(x, y + 10, x + width, y + 11, color);
        if (style != null && style.strikethrough()) graphics.method_25294(x, y + 5, x + width, y + 6, color);
        return width;
    }

    /**
     * Malformed entries are repaired rather than dropped where possible: start is clamped into [0,
     * textLength] and end into [start, textLength]. With length 10, start 8 and end 20 become
     * [8,10). A missing end defaults to -1, clamps to start, and the empty span is skipped.
     */
    private List<EditorTextStyleSpan> messageTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        for (JsonElement element : array("messageStyles")) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) continue;
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 14737632),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)));
        }
        return spans;
    }

    /**
     * Later spans in the list override earlier ones: with spans [0,5) and [3,8), index 4 resolves
     * to the second span. Null means unstyled.
     */
    private static EditorTextStyleSpan messageStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) if (span.start() <= index && index < span.end()) found = span;
        return found;
    }

    /**
     * Identical references, including two nulls, compare equal; the range is ignored, so
     * neighbouring spans with the same look can be merged into one drawn run.
     */
    private static boolean sameMessageTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.color() == right.color() && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    /**
     * Emits legacy section-sign formatting codes for bold, italic, underline and strikethrough;
     * colour is not encoded here because the caller passes it as the draw colour.
     */
    private static String messageStylePrefix(EditorTextStyleSpan style) {
        if (style == null) return "";
        StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('\u00A7').append('l');
        if (style.italic()) out.append('\u00A7').append('o');
        if (style.underline()) out.append('\u00A7').append('n');
        if (style.strikethrough()) out.append('\u00A7').append('m');
        return out.toString();
    }

    /**
     * Refused while the style menu is open so a click cannot start a new selection underneath it.
     * The click is forwarded to the box, the cursor is placed at the pointer and focus is forced
     * before the drag flag is set. The call counts as handled if the box consumed it or ended up
     * focused.
     */
    private boolean beginMessageTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX, double editorMouseY) {
        if (!"message".equals(page) || textStyleRect != null || messageBox == null) return false;
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int width = widgetWidth(messageBox, 120);
        int height = widgetHeight(messageBox, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) return false;

        boolean handledByBox = invokeMouseClicked(messageBox, editorMouseX, editorMouseY, 0);
        placeMultilineCursorAt(messageBox, editorMouseX, editorMouseY);
        invokeFocus(messageBox);
        setWidgetFocused(messageBox, true);
        this.draggingMessageTextSelection = true;
        return handledByBox || isFocusedWidget(messageBox);
    }

    /**
     * Opens only for a non-empty selection inside the message box.
     */
    private boolean openMessageTextStyleMenu(double mouseX, double mouseY) {
        if (!"message".equals(page) || messageBox == null) return false;
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int width = widgetWidth(messageBox, 120);
        int height = widgetHeight(messageBox, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) return false;
        class_7530 textField = multilineTextField(messageBox);
        if (textField == null || !multilineTextHasSelection(textField)) return false;

        Object selection = multilineTextSelection(textField);
        // Selection ends can come in either order, for example after dragging backwards, so min
        // and max normalise them before clamping to the current text.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (start == end) return false;

        // The box text is synced before the range is stored, so the offsets refer to the text the
        // draft holds.
        syncMessageBoxText();
        this.textStyleStart = start;
        this.textStyleEnd = end;
        this.textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        // Menu size is capped at 420x360 and limited to the editor size minus 8, with a floor of
        // 80x50. In a 300-wide editor the width becomes 292, and x is then pinned to 4 whatever
        // the mouse position.
        int menuWidth = Math.max(80, Math.min(420, editorWidth() - 8));
        int menuHeight = Math.max(50, Math.min(360, editorHeight() - 8));
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        this.textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        completeStyleReady = false;
        return true;
    }

    private void closeTextStyleMenu() {
        textStyleRect = null;
        completeStyleReady = false;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
    }

    /**
     * The draft starts as white with no flags and is then overwritten by the last stored style
     * that overlaps the range. A stored colour of 0x3366CC gives R 51, G 102, B 204.
     */
    private void initTextStyleDraftFromSelection() {
        textStyleR = 255;
        textStyleG = 255;
        textStyleB = 255;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) return;
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 16777215);
        textStyleR = (color >> 16) & 255;
        textStyleG = (color >> 8) & 255;
        textStyleB = color & 255;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Uses the raw stored offsets with a strict overlap test: a style [2,5) does not overlap a
     * selection [5,8) because 5 > 5 is false. Entries without offsets default to -1 and never
     * match a non-negative range.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : array("messageStyles")) {
            if (!element.isJsonObject()) continue;
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) found = style;
        }
        return found;
    }

    /**
     * Any click while the menu is open is consumed. styleLabels gets first chance at it, a
     * non-left button or an outside click closes the menu, and each control needs both the
     * styleLabels permission and a recorded rect.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return false;
        if (styleLabels.click(mouseX, mouseY, button)) return true;
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        // A palette hit only changes the draft colour; nothing reaches the document until Apply.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePaletteFromMouse(mouseX, mouseY)) return true;
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // Apply commits either the draft style or, when Clear was pressed first, a removal
            // over the same range.
            applyTextStyleToSelection(textStyleClearPending, true);
            return true;
        }
        if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear is two-step: it only arms the pending flag, which changes the Clear button
            // fill and the guide text.
            textStyleClearPending = true;
            return true;
        }
        if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) closeTextStyleMenu();
        return true;
    }

    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) return false;
        // The pointer is rounded and made relative to the palette's top-left corner, using the
        // same colour function as drawTextStylePalette, so the picked colour matches the pixel
        // under the cursor.
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(), (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        textStyleR = (rgb >> 16) & 255;
        textStyleG = (rgb >> 8) & 255;
        textStyleB = rgb & 255;
        textStyleClearPending = false;
        return true;
    }

    /**
     * A null style passed to replaceSelection removes styling over the range. The returned array
     * replaces "messageStyles" wholesale, and the status text reports which of the two cases
     * happened.
     */
    private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
        if (textStyleStart < 0 || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        RichTextStyleSupport.Style style = clearOnly ? null : new RichTextStyleSupport.Style(textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        draftRoot.add("messageStyles", RichTextStyleSupport.replaceSelection(array("messageStyles"), textStyleStart, textStyleEnd, style));
        if (closeAfter) closeTextStyleMenu();
        status = remnantText(clearOnly ? "style_cleared" : "style_applied");
    }

    /**
     * Hands the text before and after an edit to RichTextStyleSupport.adjustForEdit and stores the
     * returned array back; a null root is a no-op.
     */
    private void adjustMessageStylesForEdit(JsonObject root, String before, String after) {
        if (root == null) return;
        root.add("messageStyles", RichTextStyleSupport.adjustForEdit(DialogueDocument.array(root, "messageStyles"), before, after));
    }

    private void drawTextStyleMenu(class_332 graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) return;
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        int h = textStyleRect.height();
        // The label flow is reset only after the menu opens, so the layout stays stable across
        // frames while it is open.
        if (!completeStyleReady) {
            styleLabels.reset("editor.style");
            styleLabels.region(x + 8, y + 8, w - 16, h - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        graphics.method_51448().method_22903();
        // Pushes the menu forward in depth so it draws over the editor; the matching call in the
        // finally block restores the transform even if drawing throws.
        graphics.method_51448().method_46416(0.0F, 0.0F, 850.0F);
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, h);
            styleLabels.text("title", field_22793, styleText("title", "RGB Palette"), x + 16, y + 14, w - 32, -5767312, false, false);
            styleLabels.text("target", field_22793, styleText("target", "Selected message text"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", field_22793, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            // The swatch shows the current draft colour with its hex string, using a text colour
            // picked to be readable on it.
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
                graphics.method_25294(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, field_22793, DochiGameEditorText.literal(textStyleHexColor()), r.x(), r.y(), r.width(), r.height(), 4, true, textStyleReadableTextColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                // The palette rect is captured during drawing, so click hit-testing always uses
                // the geometry of the last drawn frame.
                textStylePaletteRect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                drawTextStylePalette(graphics);
            });
            // The order of labels defines the action indices: 0–3 are the B/I/U/S toggles, 4
            // Apply, 5 Clear and 6 Close. The same indices appear in the "action:N" region names
            // that handleTextStyleMenuClick checks.
            List<String> labels = List.of("B", "I", "U", "S", styleText("apply", "Apply"), styleText("clear", "Clear"), styleText("close", "Close"));
            int actionHeight = 36;
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242,
                    w - 32, 6, actionHeight, w - 32, field_22793::method_1727);
            // Cells wrap within the menu width starting at y+242, so the guide line is placed from
            // flow.bottom() rather than at a fixed offset.
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int index = cell.index();
                styleLabels.content("action:" + index, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    BlueprintRect rect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                    switch (index) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    // Only indices 0–3 have a toggle state; the conditional chain yields false for
                    // 4–6.
                    boolean selected = index == 0 ? textStyleBold : index == 1 ? textStyleItalic : index == 2 ? textStyleUnderline : index == 3 && textStyleStrike;
                    if (index < 4) drawTextStyleToggle(graphics, rect, labels.get(index), selected, mouseX, mouseY);
                    else drawTextStyleButton(graphics, rect, labels.get(index), mouseX, mouseY, index == 4 ? -13809100 : index == 5 ? textStyleClearPending ? -9818064 : -11915980 : -14670547);
                });
            }
            styleLabels.text("guide", field_22793, styleText(textStyleClearPending ? "clear_pending" : "apply_guide", textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it."), x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, field_22793);
            renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    private String styleText(String key, String fallback) { return DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.remnant.style." + key, fallback); }

    /**
     * Fills the palette in 3-pixel cells and clips the last row and column to the rect: with width
     * 100, the cell at px 99 is one pixel wide. A border is then drawn around the whole area.
     */
    private void drawTextStylePalette(class_332 graphics) {
        if (textStylePaletteRect == null) return;
        int step = 3;
        for (int py = 0; py < textStylePaletteRect.height(); py += step) {
            for (int px = 0; px < textStylePaletteRect.width(); px += step) {
                int rgb = textStyleColorFromPalette(px, py, textStylePaletteRect.width(), textStylePaletteRect.height());
                graphics.method_25294(
                        textStylePaletteRect.x() + px,
                        textStylePaletteRect.y() + py,
                        textStylePaletteRect.x() + Math.min(textStylePaletteRect.width(), px + step),
                        textStylePaletteRect.y() + Math.min(textStylePaletteRect.height(), py + step),
                        0xFF000000 | rgb);
            }
        }
        graphics.method_49601(textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height(), -6437377);
    }

    private void drawTextStyleToggle(class_332 graphics, BlueprintRect rect, String label, boolean active, int mouseX, int mouseY) {
        drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? -13346254 : -14670547);
    }

    /**
     * A null rect draws nothing, since rects only exist once their cell has been laid out.
     */
    private void drawTextStyleButton(class_332 graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int baseFill) {
        if (rect == null) return;
        boolean hovered = rect.contains(mouseX, mouseY);
        // Active toggles and a pending clear are drawn as selected.
        boolean selected = baseFill == -13346254 || baseFill == -9818064;
        EditorFormStyle.draw(graphics, field_22793, rect.x(), rect.y(), rect.width(), rect.height(), label, EditorFormStyle.Role.ACTION, selected, true, hovered || selected);
    }

    /**
     * Hover regions are rebuilt every frame from the current rects. This runs inside the
     * raised-depth block, so tooltips draw above the menu.
     */
    private void renderTextStyleButtonTooltip(class_332 graphics, int mouseX, int mouseY) {
        hoverText.clearRegions();
        addTextStyleHover(textStyleBoldRect, "dochi.editor.hover.text_style.bold");
        addTextStyleHover(textStyleItalicRect, "dochi.editor.hover.text_style.italic");
        addTextStyleHover(textStyleUnderlineRect, "dochi.editor.hover.text_style.underline");
        addTextStyleHover(textStyleStrikeRect, "dochi.editor.hover.text_style.strikethrough");
        addTextStyleHover(textStyleApplyRect, "dochi.editor.hover.text_style.apply");
        addTextStyleHover(textStyleClearRect, "dochi.editor.hover.text_style.clear");
        addTextStyleHover(textStyleCloseRect, "dochi.editor.hover.text_style.close");
        hoverText.render(graphics, field_22793, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }
}
