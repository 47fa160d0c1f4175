package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

/**
 * Editor screen for a remnant message draft. Besides the message box, it owns a style flyout that
 * writes colour and bold, italic, underline and strikethrough spans into the draft's
 * "messageStyles" array, keyed by character offsets into the message text.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private String page = "message";
    private String status = "";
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
     * -1 means no range has been captured. The style menu sets both ends from the message box
     * selection, and a style is only applied when end is greater than start.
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
    private boolean textStyleClearPending;
    private boolean draggingMessageTextSelection;

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline,
                                       boolean strikethrough) {
    }

    /**
     * Returns the horizontal advance in pixels, or 0 for a null or empty segment. A null style
     * draws the segment plain in defaultColor with no prefix or lines.
     */
    private int drawStyledMessageSegment(GuiGraphics graphics, String segment, EditorTextStyleSpan style, int x,
                                         int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = messageStylePrefix(style) + segment;
        // The stored colour is masked to its low 24 bits and forced opaque, so 0x00E0E0E0 draws as
        // 0xFFE0E0E0 whatever alpha was stored.
        int color = style == null ? defaultColor : 0xFF000000 | style.color() & 0xFFFFFF;
        graphics.drawString(this.font, render, x, y, color, false);
        // Width is measured on the same prefixed string that was drawn, so the returned advance
        // and the line lengths match the rendered text.
        int width = this.font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Offsets are clamped to the current text. Start goes into [0, textLength] and end into
     * [start, textLength], so with length 10, start 4 and end 50 become 4..10. A missing end reads
     * as -1, clamps to start and the span is dropped. Non-object entries are skipped.
     */
    private List<EditorTextStyleSpan> messageTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        for (JsonElement element : this.array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) {
                continue;
            }
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 0x00E0E0E0),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)
            ));
        }
        return spans;
    }

    /**
     * End is exclusive. When several spans cover the index, the one listed last wins, so later
     * entries in "messageStyles" override earlier ones. Returns null when no span covers the
     * index.
     */
    private static EditorTextStyleSpan messageStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) {
            if (span.start() <= index && index < span.end()) {
                found = span;
            }
        }
        return found;
    }

    /**
     * Only the visual attributes are compared, not start or end, so two adjacent spans that look
     * alike count as the same style. Two nulls match through the identity check.
     */
    private static boolean sameMessageTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.color() == right.color()
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    // Builds the legacy section-sign formatting codes for the span's bold/italic/underline/strikethrough flags.
    private static String messageStylePrefix(EditorTextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('\u00A7').append('l');
        }
        if (style.italic()) {
            out.append('\u00A7').append('o');
        }
        if (style.underline()) {
            out.append('\u00A7').append('n');
        }
        if (style.strikethrough()) {
            out.append('\u00A7').append('m');
        }
        return out.toString();
    }

    /**
     * Refuses while the style menu is open, so a click there never starts a text drag behind the
     * flyout.
     */
    private boolean beginMessageTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX, double editorMouseY) {
        if (!"message".equals(this.page) || this.textStyleRect != null || this.messageBox == null) {
            return false;
        }
        int x = widgetX(this.messageBox, 0);
        int y = widgetY(this.messageBox, 0);
        int width = widgetWidth(this.messageBox, 120);
        int height = widgetHeight(this.messageBox, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        boolean handledByBox = invokeMouseClicked(this.messageBox, editorMouseX, editorMouseY, 0);
        // The cursor is placed after the box's own click handling, so the explicit position at the
        // mouse is the one that stands.
        this.placeMultilineCursorAt(this.messageBox, editorMouseX, editorMouseY);
        this.invokeFocus(this.messageBox);
        this.setWidgetFocused(this.messageBox, true);
        // The drag flag is set even when the box did not report handling the click.
        this.draggingMessageTextSelection = true;
        return handledByBox || this.isFocusedWidget(this.messageBox);
    }

    /**
     * Opens only on the message page, for a click inside the box, while a non-empty selection
     * exists.
     */
    private boolean openMessageTextStyleMenu(double mouseX, double mouseY) {
        if (!"message".equals(this.page) || this.messageBox == null) {
            return false;
        }
        int x = widgetX(this.messageBox, 0);
        int y = widgetY(this.messageBox, 0);
        int width = widgetWidth(this.messageBox, 120);
        int height = widgetHeight(this.messageBox, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(this.messageBox);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        // The selection may run backwards, for example after dragging leftwards, so its ends are
        // ordered before they are clamped to the text.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (start == end) {
            return false;
        }
        this.syncMessageBoxText();
        this.textStyleStart = start;
        this.textStyleEnd = end;
        this.textStyleClearPending = false;
        this.initTextStyleDraftFromSelection();
        // The menu is the editor size less 8, bounded to 80..420 wide and 50..360 high. A 300-wide
        // editor gives 292, and a 500-wide editor gives 420.
        int menuWidth = Math.max(80, Math.min(420, this.editorWidth() - 8));
        int menuHeight = Math.max(50, Math.min(360, this.editorHeight() - 8));
        int menuX = clamp((int) Math.round(mouseX), 4, this.editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, this.editorHeight() - menuHeight - 4);
        this.textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        // Forces the label flow to be reset and laid out again for the new rectangle on the next
        // draw.
        this.completeStyleReady = false;
        return true;
    }

    /**
     * Sub-rectangles are cleared together with the menu so that stale hit areas cannot match later
     * clicks.
     */
    private void closeTextStyleMenu() {
        this.textStyleRect = null;
        this.completeStyleReady = false;
        this.textStylePaletteRect = null;
        this.textStyleBoldRect = null;
        this.textStyleItalicRect = null;
        this.textStyleUnderlineRect = null;
        this.textStyleStrikeRect = null;
        this.textStyleApplyRect = null;
        this.textStyleClearRect = null;
        this.textStyleCloseRect = null;
    }

    /**
     * Starts from white with no flags, then copies the last stored style overlapping the
     * selection, so reopening the menu shows the existing look.
     */
    private void initTextStyleDraftFromSelection() {
        this.textStyleR = 255;
        this.textStyleG = 255;
        this.textStyleB = 255;
        this.textStyleBold = false;
        this.textStyleItalic = false;
        this.textStyleUnderline = false;
        this.textStyleStrike = false;
        JsonObject style = this.lastOverlappingTextStyle(this.textStyleStart, this.textStyleEnd);
        if (style == null) {
            return;
        }
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0x00FFFFFF);
        // For 0x12AB34 this gives R 18, G 171 and B 52.
        this.textStyleR = color >> 16 & 255;
        this.textStyleG = color >> 8 & 255;
        this.textStyleB = color & 255;
        this.textStyleBold = DialogueDocument.bool(style, "bold", false);
        this.textStyleItalic = DialogueDocument.bool(style, "italic", false);
        this.textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        this.textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Uses the half-open overlap test on raw stored offsets. A style [2,5) does not overlap a
     * selection [5,8). An entry with no end keeps -1 and never overlaps a selection starting at 0
     * or later.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : this.array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    /**
     * While the menu is open, every click is consumed and true is returned. The label flow gets
     * the first chance to handle it. A non-left button, or any click outside the menu rectangle,
     * closes the menu. Hit rectangles come from the last drawn frame and are null before then,
     * hence the null checks.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (this.textStyleRect == null) {
            return false;
        }
        if (this.styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            this.closeTextStyleMenu();
            return true;
        }
        if (!this.textStyleRect.contains(mouseX, mouseY)) {
            this.closeTextStyleMenu();
            return true;
        }
        if (this.styleLabels.allows("palette", mouseX, mouseY) && this.updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (this.styleLabels.allows("action:0", mouseX, mouseY) && this.textStyleBoldRect != null && this.textStyleBoldRect.contains(mouseX, mouseY)) {
            this.textStyleBold = !this.textStyleBold;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:1", mouseX, mouseY) && this.textStyleItalicRect != null && this.textStyleItalicRect.contains(mouseX, mouseY)) {
            this.textStyleItalic = !this.textStyleItalic;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:2", mouseX, mouseY) && this.textStyleUnderlineRect != null && this.textStyleUnderlineRect.contains(mouseX, mouseY)) {
            this.textStyleUnderline = !this.textStyleUnderline;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:3", mouseX, mouseY) && this.textStyleStrikeRect != null && this.textStyleStrikeRect.contains(mouseX, mouseY)) {
            this.textStyleStrike = !this.textStyleStrike;
            this.textStyleClearPending = false;
            return true;
        }
        if (this.styleLabels.allows("action:4", mouseX, mouseY) && this.textStyleApplyRect != null && this.textStyleApplyRect.contains(mouseX, mouseY)) {
            this.applyTextStyleToSelection(this.textStyleClearPending, true);
            return true;
        }
        // Clear only marks a removal as pending. Apply then performs it by passing the pending
        // flag as clearOnly. Any toggle or palette pick in between cancels the pending clear.
        if (this.styleLabels.allows("action:5", mouseX, mouseY) && this.textStyleClearRect != null && this.textStyleClearRect.contains(mouseX, mouseY)) {
            this.textStyleClearPending = true;
            return true;
        }
        if (this.styleLabels.allows("action:6", mouseX, mouseY) && this.textStyleCloseRect != null && this.textStyleCloseRect.contains(mouseX, mouseY)) {
            this.closeTextStyleMenu();
            return true;
        }
        if (!this.textStyleRect.contains(mouseX, mouseY)) {
            this.closeTextStyleMenu();
        }
        return true;
    }

    /**
     * Mouse coordinates are made relative to the palette before being mapped to a colour. Picking
     * a colour cancels a pending clear.
     */
    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (this.textStyleRect == null || this.textStylePaletteRect == null || !this.textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        int rgb = this.textStyleColorFromPalette(
                (int) Math.round(mouseX) - this.textStylePaletteRect.x(),
                (int) Math.round(mouseY) - this.textStylePaletteRect.y(),
                this.textStylePaletteRect.width(),
                this.textStylePaletteRect.height()
        );
        this.textStyleR = rgb >> 16 & 255;
        this.textStyleG = rgb >> 8 & 255;
        this.textStyleB = rgb & 255;
        this.textStyleClearPending = false;
        return true;
    }

    /**
     * An empty or uncaptured range closes the menu and leaves the draft unchanged. When clearing,
     * a null style is passed to replaceSelection. The status message is set whether or not the
     * menu closes.
     */
    private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
        if (this.textStyleStart < 0 || this.textStyleEnd <= this.textStyleStart) {
            this.closeTextStyleMenu();
            return;
        }
        RichTextStyleSupport.Style style = clearOnly ? null : new RichTextStyleSupport.Style(
                this.textStyleStart,
                this.textStyleEnd,
                this.textStyleHexColor(),
                this.textStyleBold,
                this.textStyleItalic,
                this.textStyleUnderline,
                this.textStyleStrike
        );
        draftRoot.add("messageStyles", RichTextStyleSupport.replaceSelection(
                this.array("messageStyles"),
                this.textStyleStart,
                this.textStyleEnd,
                style
        ));
        if (closeAfter) {
            this.closeTextStyleMenu();
        }
        this.status = remnantText(clearOnly ? "style_cleared" : "style_applied");
    }

    /**
     * A null root is ignored. Otherwise the stored spans are recomputed from the text before and
     * after the edit, so their offsets follow the changed text.
     */
    private void adjustMessageStylesForEdit(JsonObject root, String before, String after) {
        if (root == null) {
            return;
        }
        root.add("messageStyles", RichTextStyleSupport.adjustForEdit(DialogueDocument.array(root, "messageStyles"), before, after));
    }


    /**
     * Layout is reset only once per opening, guarded by completeStyleReady. Hit rectangles are
     * assigned inside the content callbacks, so clicks use what was last drawn.
     */
    private void drawTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.textStyleRect == null) return;
        int x = this.textStyleRect.x();
        int y = this.textStyleRect.y();
        int w = this.textStyleRect.width();
        if (!this.completeStyleReady) {
            this.styleLabels.reset("editor.style");
            this.styleLabels.region(x + 8, y + 8, w - 16, this.textStyleRect.height() - 16);
            this.completeStyleReady = true;
        }
        this.styleLabels.beginFrame();
        graphics.pose().pushPose();
        // The large z offset draws the flyout above the rest of the screen. The finally block pops
        // the pose even if drawing throws, keeping the pose stack balanced.
        graphics.pose().translate(0.0F, 0.0F, 850.0F);
        try {
        EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
        this.styleLabels.text("title", this.font, this.styleText("title", "RGB Palette"), x + 16, y + 14, w - 32, 0xFFA7FF70, false, false);
        this.styleLabels.text("target", this.font, this.styleText("target", "Selected message text"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
        this.styleLabels.text("rgb", this.font, "R " + this.textStyleR + "   G " + this.textStyleG + "   B " + this.textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
        this.styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
            // R 255, G 128 and B 0 give 0xFFFF8000.
            int color = 0xFF000000 | this.textStyleR << 16 | this.textStyleG << 8 | this.textStyleB;
            graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
            EditorLabelUi.drawControl(graphics, this.font, DochiGameEditorText.literal(this.textStyleHexColor()), r.x(), r.y(), r.width(), r.height(), 4, true, this.textStyleReadableTextColor(), false);
        });
        this.styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
            this.textStylePaletteRect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
            this.drawTextStylePalette(graphics);
        });
        // The label order fixes the meaning of the indices. 0 to 3 are the toggles B, I, U and S,
        // 4 is Apply, 5 is Clear and 6 is Close. These match the "action:i" keys and the switch
        // below.
        List<String> labels = List.of("B", "I", "U", "S", this.styleText("apply", "Apply"), this.styleText("clear", "Clear"), this.styleText("close", "Close"));
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36, w - 32, this.font::width);
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            int i = cell.index();
            this.styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                BlueprintRect rect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                switch (i) {
                    case 0 -> this.textStyleBoldRect = rect;
                    case 1 -> this.textStyleItalicRect = rect;
                    case 2 -> this.textStyleUnderlineRect = rect;
                    case 3 -> this.textStyleStrikeRect = rect;
                    case 4 -> this.textStyleApplyRect = rect;
                    case 5 -> this.textStyleClearRect = rect;
                    default -> this.textStyleCloseRect = rect;
                }
                // Only indices 0 to 3 can be selected. For i of 4 or more the chain ends in false.
                boolean selected = i == 0 ? this.textStyleBold : i == 1 ? this.textStyleItalic : i == 2 ? this.textStyleUnderline : i == 3 && this.textStyleStrike;
                if (i < 4) this.drawTextStyleToggle(graphics, rect, labels.get(i), selected, mouseX, mouseY);
                else this.drawTextStyleButton(graphics, rect, labels.get(i), mouseX, mouseY, i == 4 ? 0xFF2D4A34 : i == 5 ? (this.textStyleClearPending ? 0xFF6A3030 : 0xFF4A2D34) : 0xFF20252D);
            });
        }
        this.styleLabels.text("guide", this.font, this.styleText(this.textStyleClearPending ? "clear_pending" : "apply_guide", this.textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it."), x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
        this.styleLabels.draw(graphics, this.font);
        this.renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
        } finally {
            graphics.pose().popPose();
        }
    }

    private String styleText(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.remnant.style." + key, fallback);
    }

    /**
     * Samples the palette in 3-pixel cells. Min clips the last row and column to the rectangle, so
     * a width of 100 ends with a 1-pixel cell at 99.
     */
    private void drawTextStylePalette(GuiGraphics graphics) {
        if (this.textStylePaletteRect == null) return;
        int step = 3;
        for (int py = 0; py < this.textStylePaletteRect.height(); py += step) {
            for (int px = 0; px < this.textStylePaletteRect.width(); px += step) {
                int rgb = this.textStyleColorFromPalette(px, py, this.textStylePaletteRect.width(), this.textStylePaletteRect.height());
                graphics.fill(
                        this.textStylePaletteRect.x() + px,
                        this.textStylePaletteRect.y() + py,
                        this.textStylePaletteRect.x() + Math.min(this.textStylePaletteRect.width(), px + step),
                        this.textStylePaletteRect.y() + Math.min(this.textStylePaletteRect.height(), py + step),
                        0xFF000000 | rgb
                );
            }
        }
        graphics.renderOutline(this.textStylePaletteRect.x(), this.textStylePaletteRect.y(), this.textStylePaletteRect.width(), this.textStylePaletteRect.height(), 0xFF9DC5FF);
    }

    private void drawTextStyleToggle(GuiGraphics graphics, BlueprintRect rect, String label, boolean active, int mouseX, int mouseY) {
        this.drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
    }

    private void drawTextStyleButton(GuiGraphics graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int baseFill) {
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        // Active toggles and a pending clear are drawn in the selected state.
        boolean selected = baseFill == 0xFF345A32 || baseFill == 0xFF6A3030;
        EditorFormStyle.draw(graphics, this.font, rect.x(), rect.y(), rect.width(), rect.height(), label, EditorFormStyle.Role.ACTION, selected, true, hovered || selected);
    }

    private void renderTextStyleButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        this.hoverText.clearRegions();
        this.addTextStyleHover(this.textStyleBoldRect, "dochi.editor.hover.text_style.bold");
        this.addTextStyleHover(this.textStyleItalicRect, "dochi.editor.hover.text_style.italic");
        this.addTextStyleHover(this.textStyleUnderlineRect, "dochi.editor.hover.text_style.underline");
        this.addTextStyleHover(this.textStyleStrikeRect, "dochi.editor.hover.text_style.strikethrough");
        this.addTextStyleHover(this.textStyleApplyRect, "dochi.editor.hover.text_style.apply");
        this.addTextStyleHover(this.textStyleClearRect, "dochi.editor.hover.text_style.clear");
        this.addTextStyleHover(this.textStyleCloseRect, "dochi.editor.hover.text_style.close");
        this.hoverText.render(graphics, this.font, mouseX, mouseY, this.editorWidth(), this.editorHeight(), false);
    }

}
