package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

/**
 * Editor screen for teleporter destinations. This part covers the text style flyout for a
 * destination's description and the drawing of multiline fields with those styles applied.
 */
@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private String selectedDestination = "";
    private boolean dirty;
    private String status = "";
    private ModalRect textStyleRect;
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;

    /**
     * While the flyout is open it takes every click. It returns false only when the flyout is
     * closed. A click outside the flyout, or with any button but the left, closes it.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return false;
        if (styleLabels.click(mouseX, mouseY, button)) return true;
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        // A palette hit updates the colour and ends handling. Otherwise the click falls through to
        // the action cells.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) return true;
        // Each action checks the label flow and also the rect captured during the last render.
        // Toggling any flag cancels a pending clear, so the next Apply writes a style instead of
        // removing one.
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) {
            // Apply removes the styles in the range if Clear was pressed last with no toggle or
            // palette pick since. Otherwise it writes the current style.
            applyTextStyleToSelection(textStyleClearPending);
        } else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only arms the removal; nothing changes until Apply.
            textStyleClearPending = true;
        } else if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY)
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    /**
     * The click is made relative to the palette's top-left corner, rounded to whole pixels.
     */
    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            int rgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(),
                    textStylePaletteRect.width(),
                    textStylePaletteRect.height());
            // Only the low 24 bits are read, so any alpha from colorAt is dropped. For example,
            // 0x3366CC gives R 51, G 102, B 204, each always in 0..255.
            textStyleR = (rgb >> 16) & 0xFF;
            textStyleG = (rgb >> 8) & 0xFF;
            textStyleB = rgb & 0xFF;
            textStyleClearPending = false;
            return true;
        }
        return false;
    }

    /**
     * With no selected destination, or an empty or reversed range (end <= start), the flyout just
     * closes. Nothing is written and dirty stays unchanged.
     */
    private void applyTextStyleToSelection(boolean clearOnly) {
        JsonObject destination = selectedDestination();
        if (destination == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        // A null replacement makes replaceSelection clear the range instead of restyling it.
        RichTextStyleSupport.Style replacement = clearOnly ? null : new RichTextStyleSupport.Style(
                textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold, textStyleItalic,
                textStyleUnderline, textStyleStrike);
        destination.add("descriptionStyles", RichTextStyleSupport.replaceSelection(
                TeleporterDocument.array(destination, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        // Dirty and status are set before the flyout closes and init runs.
        dirty = true;
        status = tr(clearOnly ? "dochi.teleporter_editor.text.style_cleared" : "dochi.teleporter_editor.text.style_applied");
        closeTextStyleMenu();
        init();
    }

    /**
     * A null textStyleRect is the closed state that click handling and rendering test. The range,
     * colour and flags are kept, so reopening starts from the last choice. Resetting
     * completeStyleReady makes the next render lay out the labels again.
     */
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

    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) return;
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        // Reset and region run once per opening. Later frames reuse that layout.
        if (!completeStyleReady) {
            styleLabels.reset("teleporter.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        // The finally block restores the state saved here, even if drawing throws.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 850.0F);
        try {
        EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
        styleLabels.text("title", font, tr("dochi.teleporter_editor.text.palette"), x + 16, y + 14,
                w - 32, -5767312, false, false);
        styleLabels.text("target", font, tr("dochi.teleporter_editor.text.target"), x + 16, y + 32,
                w - 32, DrmUiTextColors.secondary(), false, false);
        styleLabels.text("rgb", font, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB,
                x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
        styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, area -> {
            // Forces full alpha. The default 224/224/224 gives 0xFFE0E0E0.
            int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
            graphics.fill(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), color);
            EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(textStyleHexColor()),
                    area.x(), area.y(), area.width(), area.height(), 4, true, textStyleReadableColor(), false);
        });
        styleLabels.content("palette", x + 16, y + 108, w - 32, 122, area -> {
            // The palette rect is captured while drawing, so palette clicks only work after the
            // flyout has rendered once.
            textStylePaletteRect = new ModalRect(area.x(), area.y(), area.width(), area.height());
            EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(),
                    textStylePaletteRect.width(), textStylePaletteRect.height());
        });
        // Cell index i is tied to "action:i" in the click handler and to the rect switch below.
        // Reordering these labels means changing both. Index 6 falls to the default, Close.
        List<String> labels = List.of("B", "I", "U", "S", tr("dochi.teleporter_editor.text.apply"),
                tr("dochi.teleporter_editor.text.clear"), tr("dochi.teleporter_editor.text.close"));
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36,
                w - 32, font::width);
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            final int i = cell.index();
            styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), area -> {
                ModalRect rect = new ModalRect(area.x(), area.y(), area.width(), area.height());
                switch (i) {
                    case 0 -> textStyleBoldRect = rect;
                    case 1 -> textStyleItalicRect = rect;
                    case 2 -> textStyleUnderlineRect = rect;
                    case 3 -> textStyleStrikeRect = rect;
                    case 4 -> textStyleApplyRect = rect;
                    case 5 -> textStyleClearRect = rect;
                    default -> textStyleCloseRect = rect;
                }
                // Only the four toggles and a pending Clear show as selected. Apply and Close
                // never do.
                boolean selected = i == 0 ? textStyleBold : i == 1 ? textStyleItalic : i == 2 ? textStyleUnderline
                        : i == 3 ? textStyleStrike : i == 5 && textStyleClearPending;
                drawTextStyleButton(graphics, rect, labels.get(i), selected, mouseX, mouseY);
            });
        }
        // Placed 12 px under the last action row, so wrapped rows push the guide down.
        styleLabels.text("guide", font, tr(textStyleClearPending
                        ? "dochi.teleporter_editor.text.clear_pending" : "dochi.teleporter_editor.text.apply_help"),
                x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
        styleLabels.draw(graphics, font);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawTextStyleButton(GuiGraphics graphics, ModalRect rect, String label, boolean active, int mouseX, int mouseY) {
        boolean hovered = rect != null && rect.contains(mouseX, mouseY);
        int fill = hovered ? -13743504 : active ? -13346254 : -14670547;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || active);
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(label), rect.x(), rect.y(),
                rect.width(), rect.height(), 3, true, 0xFFFFFFFF, false);
    }

    /**
     * Locale.ROOT keeps the hex digits ASCII. For example, 224,224,224 gives "#E0E0E0".
     */
    private String textStyleHexColor() {
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    /**
     * Weighted brightness with a cutoff at 150. Grey 224 scores 224 and gets dark text. Pure blue
     * (0,0,255) scores about 18 and gets white. Pure green scores about 182 and gets dark text.
     */
    private int textStyleReadableColor() {
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150 ? 0xFF111820 : 0xFFFFFFFF;
    }

    /**
     * Single-line backdrops are clipped by both form flows and released in reverse order. When the
     * skin renderer returns false, a flat fill, top band and outline are drawn instead. Multiline
     * backdrops are not clipped.
     */
    private void renderFieldBackdrops(GuiGraphics graphics) {
        for (FieldStyle style : fieldStyles) {
            boolean formClip = fullForms.clip(graphics, style.box());
            boolean pickerClip = pickerForms.clip(graphics, style.box());
            try {
                boolean focused = isFocusedWidget(style.box());
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(), style.width(), style.height(), focused)) {
                    graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(), focused ? -15325896 : -15459547);
                    graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1, style.y() + 4, focused ? 1429896191 : 572480666);
                    graphics.renderOutline(style.x(), style.y(), style.width(), style.height(), focused ? -6437377 : -10853005);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
        for (MultilineFieldStyle style : multilineFieldStyles) {
            boolean focused = isFocusedWidget(style.box());
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(), style.width(), style.height(), focused)) {
                graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(), focused ? -15721172 : -16249580);
                graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1, style.y() + 4, focused ? 1429896191 : 572480666);
                graphics.renderOutline(style.x(), style.y(), style.width(), style.height(), focused ? -6437377 : -10853005);
            }
        }
    }

    /**
     * Single-line boxes draw themselves. Multiline boxes go through the styled renderer. Other
     * listeners are not drawn here.
     */
    private void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            boolean formClip = fullForms.clip(graphics, listener);
            boolean pickerClip = pickerForms.clip(graphics, listener);
            try {
                if (listener instanceof EditBox box) {
                    box.render(graphics, mouseX, mouseY, partialTick);
                } else if (listener instanceof MultiLineEditBox box) {
                    renderMultilineText(graphics, box);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
    }

    private void renderMultilineText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        // Without the inner text field, the widget's own render is used with mouse 0,0 and no
        // partial tick.
        if (textField == null) {
            box.render(graphics, 0, 0, 0.0F);
            return;
        }
        Iterable<?> lines = textField.iterateLines();
        String value = textField.value();
        int x = box.getX() + 5;
        int y = box.getY() + 6;
        // The text is inset 5 px left and 6 px top. Width and height stay at least 1, so the clip
        // rectangle is never inverted.
        int width = Math.max(1, box.getWidth() - 10);
        int height = Math.max(1, box.getHeight() - 10);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        // Clamped to the text length so the cursor substring below cannot throw.
        int cursor = clamp(textField.cursor(), 0, value.length());
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        // Selection ends may come in either order; the highlight takes min and max.
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        // Blinks every 300 ms. At 600 ms, 600/300 = 2 is even, so the cursor shows; at 900 ms it
        // is hidden.
        boolean showCursor = isFocusedWidget(box) && System.currentTimeMillis() / 300L % 2L == 0L;
        boolean cursorDrawn = false;
        int lineIndex = 0;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
                // Bounds are clamped with end >= begin, so every substring on this line is valid.
                int begin = clamp(stringViewBegin(line), 0, value.length());
                int end = clamp(stringViewEnd(line), begin, value.length());
                int lineY = y + lineIndex++ * 9 - scroll;
                // Skips lines wholly outside the visible band. Partly visible lines are trimmed by
                // the clip.
                if (lineY + 9 < y || lineY > y + height) continue;
                if (selection != null) {
                    int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                    int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                    if (highlightStart < highlightEnd) {
                        int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                        int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                        graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                    }
                }
                if (end > begin) {
                    drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, -2038033);
                }
                // Drawn only once. At a wrap point the cursor equals one line's end and the next
                // line's begin, so it lands on the earlier line.
                if (!cursorDrawn && showCursor) {
                    if (cursor >= begin && cursor <= end) {
                        int cursorX = x + font.width(value.substring(begin, cursor));
                        // Capped so the cursor stays inside the clipped area at the right edge.
                        graphics.fill(Math.min(x + width - 1, cursorX), lineY - 1,
                                Math.min(x + width, cursorX + 1), lineY + 10, 0xFFFFFFFF);
                        cursorDrawn = true;
                    }
                }
            }
        } finally {
            // The clip is released in finally. The scrollbar is drawn after it, outside the clip.
            graphics.disableScissor();
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Steps by code point so surrogate pairs are never split. Runs of equal style are drawn as one
     * segment, and each segment advances x by its drawn width.
     */
    private void drawStyledDescriptionRange(GuiGraphics graphics, String text, int start, int end, int x, int y,
                                            int defaultColor) {
        List<RichTextStyleSupport.Style> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        int cursorX = x;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            // Compares attributes, not identity, so adjacent ranges that look the same merge.
            if (sameTextStyle(active, next)) continue;
            cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
            segmentStart = offset;
            active = next;
        }
        // The final run is flushed here because the loop only draws on a style change.
        if (segmentStart < end) drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
    }

    /**
     * Returns the drawn width, or 0 for an empty segment. Underline sits at y+9 and strikethrough
     * at y+5, one pixel tall, in the text colour.
     */
    private int drawStyledSegment(GuiGraphics graphics, String segment, RichTextStyleSupport.Style style, int x, int y,
                                  int defaultColor) {
        if (segment == null || segment.isEmpty()) return 0;
        String render = textStylePrefix(style) + segment;
        int color = RichTextStyleSupport.color(style, defaultColor);
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) graphics.fill(x, y + 9, x + width, y + 10, color);
        if (style != null && style.strikethrough()) graphics.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    /**
     * With no selected destination the list is empty and all text uses the default colour.
     */
    private List<RichTextStyleSupport.Style> descriptionStyles(int textLength) {
        JsonObject destination = selectedDestination();
        return destination == null ? List.of() : RichTextStyleSupport.styles(
                TeleporterDocument.array(destination, "descriptionStyles"), textLength);
    }

    /**
     * Two nulls match only through ==. A null and a non-null style never match.
     */
    private static boolean sameTextStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null && left.color().equals(right.color())
                && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    // Bold and italic use formatting codes; underline and strikethrough are drawn as lines.
    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) return "";
        StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('\u00A7').append('l');
        if (style.italic()) out.append('\u00A7').append('o');
        return out.toString();
    }

    /**
     * GUI coordinates are scaled to pixels with floor on the start and ceil on the end, so the
     * area never shrinks. At scale 1.5, x1 5 becomes 7 and x2 11 becomes 17.
     */
    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    /**
     * These accessors tolerate a null field: an empty string, null lines, no selection.
     */
    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    /**
     * Returns the fallback when no widget exists.
     */
    private static int widgetX(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getX();
    }

    private static int widgetY(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getY();
    }

    private static int widgetWidth(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getWidth();
    }

    private static int widgetHeight(MultiLineEditBox widget, int fallback) {
        return widget == null ? fallback : widget.getHeight();
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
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

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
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

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }

    }
}
