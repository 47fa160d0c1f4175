package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.faction.FactionTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * HTML escaping is off, so characters such as < > & stay literal in the JSON snapshots kept by
     * the undo history.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Insertion order is kept, so iterating fields follows the order they were added.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    /**
     * The draft starts as the default settings until other data replaces it.
     */
    private JsonObject draft = FactionSettings.defaults().toJson();

    private boolean dirty;
    private boolean catalogDirty;
    private ModalRect colorPickerRect;
    private ModalRect colorPickerPaletteRect;
    private ModalRect colorPickerApplyRect;
    private ModalRect colorPickerCloseRect;
    private String colorPickerField = "";
    private int colorPickerRgb = 0xffffff;
    /**
     * These five indices mark where the overlay's entries begin in each list. Integer.MAX_VALUE
     * means there are none. Only entries from these indices to the end are drawn by
     * renderOverlayControls.
     */
    private int overlayChildStart = Integer.MAX_VALUE;
    private int overlayFieldStyleStart = Integer.MAX_VALUE;
    private int overlayMultilineStyleStart = Integer.MAX_VALUE;
    private int overlayButtonStart = Integer.MAX_VALUE;
    private int overlayColorSwatchStart = Integer.MAX_VALUE;

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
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
    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label,
                boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
        }

        Button button() {
            return button;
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

        String label() {
            return label;
        }

        boolean disabled() {
            return disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ColorSwatchButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String field;
        String fallbackColor;

        private ColorSwatchButton(Button button, int x, int y, int width, int height, String field,
                String fallbackColor) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.field = field;
            this.fallbackColor = fallbackColor;
        }

        Button button() {
            return button;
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

        String field() {
            return field;
        }

        String fallbackColor() {
            return fallbackColor;
        }
    }

    /**
     * Lays out the palette and the apply/close buttons inside the colour picker modal.
     */
    private void layoutColorPickerRects() {
        if (colorPickerRect == null) {
            return;
        }
        int x = colorPickerRect.x();
        int y = colorPickerRect.y();
        int width = colorPickerRect.width();
        // The palette is inset 16 pixels on each side, starts 72 below the top and is 116 tall.
        // Apply sits 148 from the right edge and Close 78 from it. Each is 62 wide, leaving an 8
        // pixel gap, with a 16 pixel bottom margin.
        colorPickerPaletteRect = new ModalRect(x + 16, y + 72, width - 32, 116);
        colorPickerApplyRect = new ModalRect(x + width - 148, y + colorPickerRect.height() - 38, 62, 22);
        colorPickerCloseRect = new ModalRect(x + width - 78, y + colorPickerRect.height() - 38, 62, 22);
    }

    private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
        if (colorPickerRect == null) {
            return false;
        }
        // Any button other than the primary one closes the picker. While the picker is open every
        // click is consumed, so nothing reaches the controls underneath.
        if (button != 0) {
            closeColorPicker();
            return true;
        }
        // A palette click only changes the preview colour. The field is written only by Apply.
        if (updateColorPicker(mouseX, mouseY)) {
            return true;
        }
        // Apply wins over Close. A click outside the modal closes it, and a click elsewhere inside
        // the modal is swallowed with no effect.
        if (colorPickerApplyRect != null && colorPickerApplyRect.contains(mouseX, mouseY)) {
            applyColorPicker();
        } else if ((colorPickerCloseRect != null && colorPickerCloseRect.contains(mouseX, mouseY))
                || !colorPickerRect.contains(mouseX, mouseY)) {
            closeColorPicker();
        }
        return true;
    }

    private boolean updateColorPicker(double mouseX, double mouseY) {
        if (colorPickerPaletteRect != null && colorPickerPaletteRect.contains(mouseX, mouseY)) {
            // Mouse coordinates are rounded and made relative to the palette's top-left before
            // sampling.
            colorPickerRgb = EditorRgbPalette.colorAt(
                    (int) Math.round(mouseX) - colorPickerPaletteRect.x(),
                    (int) Math.round(mouseY) - colorPickerPaletteRect.y(),
                    colorPickerPaletteRect.width(),
                    colorPickerPaletteRect.height());
            return true;
        }
        return false;
    }

    private void applyColorPicker() {
        EditBox box = fields.get(colorPickerField);
        if (box != null) {
            setBoxValue(box, EditorRgbPalette.hex(colorPickerRgb));
            syncActiveTab();
            dirty = true;
            // Fields keyed with the "manage." prefix also belong to the catalog, so that has to be
            // marked dirty too.
            if (colorPickerField.startsWith("manage.")) {
                catalogDirty = true;
            }
            // The snapshot is taken after syncActiveTab so the undo entry already holds the new
            // colour. Nothing is recorded when the target field no longer exists.
            undoHistory.record(GSON.toJson(draft), "color-picker");
        }
        // The picker closes even if the target field was not found.
        closeColorPicker();
    }

    private void closeColorPicker() {
        colorPickerRect = null;
        colorPickerPaletteRect = null;
        colorPickerApplyRect = null;
        colorPickerCloseRect = null;
        // The chosen rgb is kept, so the next picker opening starts from the last colour.
        colorPickerField = "";
    }

    private void renderColorPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorPickerRect == null) {
            return;
        }
        // The rects are rebuilt every frame from colorPickerRect. The click handler depends on
        // them being non-null after the first render.
        layoutColorPickerRects();
        int x = colorPickerRect.x();
        int y = colorPickerRect.y();
        int width = colorPickerRect.width();
        EditorFlyoutUi.drawPanel(graphics, x, y, width, colorPickerRect.height());
        graphics.drawString(font, tr("dochi.faction_editor.color_picker.title"), x + 16, y + 14,
                -5767312, false);
        graphics.drawString(font, tr("dochi.faction_editor.color_picker.target"), x + 16, y + 34,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        int swatchX = x + width - 140;
        // rgb holds only 24 bits, so full alpha is ORed in before filling.
        graphics.fill(swatchX, y + 28, x + width - 16, y + 62, 0xff000000 | colorPickerRgb);
        graphics.renderOutline(swatchX, y + 28, width - 16 - swatchX, 34, -6437377);
        graphics.drawString(font, EditorRgbPalette.hex(colorPickerRgb), swatchX + 8, y + 40,
                EditorRgbPalette.readableTextColor(colorPickerRgb), false);
        EditorRgbPalette.draw(graphics, colorPickerPaletteRect.x(), colorPickerPaletteRect.y(),
                colorPickerPaletteRect.width(), colorPickerPaletteRect.height());
        drawTextStyleButton(graphics, colorPickerApplyRect, tr("dochi.faction_editor.text.apply"), false, mouseX, mouseY);
        drawTextStyleButton(graphics, colorPickerCloseRect, tr("dochi.faction_editor.text.close"), false, mouseX, mouseY);
    }

    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ModalRect modal = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, modal.x(), modal.y(), modal.width(), modal.height());
        graphics.drawString(font, tr("dochi.faction_editor.status.unsaved"), modal.x() + 18, modal.y() + 18,
                -5767312, false);
        boundedLabel(graphics,
                "faction.115435",
                tr("screen.dochi.faction_editor.title"),
                modal.x() + 18, modal.y() + 48, Math.max(12, 324), 24, DrmUiTextColors.primary(), false);
        renderOverlayControls(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Only the tail of each list, from its overlay start, is drawn. The order is backdrops first,
     * then widgets, then multiline text, then buttons with swatches last, so each layer paints
     * over the one before.
     */
    private void renderOverlayControls(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int fieldStart = baseEnd(overlayFieldStyleStart, fieldStyles.size());
        int multilineStart = baseEnd(overlayMultilineStyleStart, multilineFieldStyles.size());
        int childStart = baseEnd(overlayChildStart, children().size());
        int buttonStart = baseEnd(overlayButtonStart, styledButtons.size());
        int swatchStart = baseEnd(overlayColorSwatchStart, colorSwatchButtons.size());
        renderFieldBackdrops(graphics, fieldStart, fieldStyles.size());
        renderMultilineFieldBackdrops(graphics, multilineStart, multilineFieldStyles.size());
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, childStart, children().size());
        renderMultilineWidgets(graphics, multilineStart, multilineFieldStyles.size());
        renderButtons(graphics, mouseX, mouseY, buttonStart, styledButtons.size(), swatchStart, colorSwatchButtons.size());
    }

    private void renderMultilineFieldBackdrops(GuiGraphics graphics, int fromIndex, int toIndex) {
        // Both indices are clamped and `to` is never below `from`, so out-of-range bounds give an
        // empty loop rather than an exception.
        int from = clamp(fromIndex, 0, multilineFieldStyles.size());
        int to = clamp(toIndex, from, multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
        MultilineFieldStyle field = multilineFieldStyles.get(index);
        // Clipping is undone in finally, with clip's own result passed back, so a failed draw
        // cannot leave the form clip applied.
        boolean formClip = fullForms.clip(graphics, field.box);
        try {
            boolean focused = isFocusedWidget(field.box);
            // A flat fill and outline are drawn, shaded by focus, only when the skin renderer
            // reports it did not draw.
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height,
                        focused ? -15721172 : -16249580);
                graphics.renderOutline(field.x, field.y, field.width, field.height,
                        focused ? -6437377 : -10853005);
            }
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderButtons(graphics, mouseX, mouseY, 0, styledButtons.size(), 0, colorSwatchButtons.size());
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY, int buttonFrom, int buttonTo,
            int swatchFrom, int swatchTo) {
        int from = clamp(buttonFrom, 0, styledButtons.size());
        int to = clamp(buttonTo, from, styledButtons.size());
        for (int index = from; index < to; index++) {
        StyledButton button = styledButtons.get(index);
        boolean formClip = fullForms.clip(graphics, button.button);
        try {
            // A disabled button never shows hover.
            boolean hovered = !button.disabled
                    && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            // Buttons with no registered style draw as an unselected ACTION.
            EditorFormStyle.State style = formStyles.get(button);
            EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height, button.label,
                    style == null ? EditorFormStyle.Role.ACTION : style.role(),
                    style != null && style.selected(), !button.disabled, hovered);
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
        // Swatches are drawn after the styled buttons so they appear on top.
        renderColorSwatchButtons(graphics, mouseX, mouseY, swatchFrom, swatchTo);
    }

    private void renderColorSwatchButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderColorSwatchButtons(graphics, mouseX, mouseY, 0, colorSwatchButtons.size());
    }

    private void renderColorSwatchButtons(GuiGraphics graphics, int mouseX, int mouseY, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, colorSwatchButtons.size());
        int to = clamp(toIndex, from, colorSwatchButtons.size());
        for (int index = from; index < to; index++) {
        ColorSwatchButton swatch = colorSwatchButtons.get(index);
        boolean formClip = fullForms.clip(graphics, swatch.button);
        try {
            boolean hovered = inside(mouseX, mouseY, swatch.x, swatch.y, swatch.width, swatch.height);
            // A swatch shows its field's current text when the field exists, otherwise
            // fallbackColor. Text that fails to parse falls back to fallbackColor, and then to
            // white.
            int fallback = parseColorValue(swatch.fallbackColor, 0xffffff);
            EditBox field = fields.get(swatch.field);
            int rgb = parseColorValue(field == null ? swatch.fallbackColor : getBoxValue(field), fallback);
            int contrast = EditorRgbPalette.readableTextColor(rgb);
            DrmUiSkinRenderer.drawClientControl(graphics, swatch.x, swatch.y, swatch.width, swatch.height, true, hovered);
            graphics.fill(swatch.x + 4, swatch.y + 4, swatch.x + swatch.width - 4,
                    swatch.y + swatch.height - 4, 0xff000000 | rgb);
            // The outline is kept at least 1 pixel on each side even when the swatch is 6 pixels
            // or smaller.
            graphics.renderOutline(swatch.x + 3, swatch.y + 3, Math.max(1, swatch.width - 6),
                    Math.max(1, swatch.height - 6), contrast);
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, children().size());
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
            int fromIndex, int toIndex) {
        List<? extends GuiEventListener> childList = children();
        int from = clamp(fromIndex, 0, childList.size());
        int to = clamp(toIndex, from, childList.size());
        for (int index = from; index < to; index++) {
        GuiEventListener listener = childList.get(index);
        boolean formClip = fullForms.clip(graphics, listener);
        try {
            // Multiline boxes are skipped here because renderMultilineWidgets draws their text
            // with description styling.
            if (!(listener instanceof MultiLineEditBox)) {
                renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
            }
        } finally {
            fullForms.unclip(graphics, formClip);
        }
        }
    }

    private void renderMultilineWidgets(GuiGraphics graphics) {
        renderMultilineWidgets(graphics, 0, multilineFieldStyles.size());
    }

    private void renderMultilineWidgets(GuiGraphics graphics, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, multilineFieldStyles.size());
        int to = clamp(toIndex, from, multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
        MultiLineEditBox box = multilineFieldStyles.get(index).box;
        boolean clip = fullForms.clip(graphics, box);
        try {
            renderMultilineWidgetText(graphics, box);
        } finally {
            fullForms.unclip(graphics, clip);
        }
        }
    }

    /**
     * Integer.MAX_VALUE means no overlay has been marked, so the start becomes the list size and
     * the overlay range is empty. For example, (MAX_VALUE, 12) gives 12, and (5, 12) gives 5. A
     * recorded start past the end is pulled back to size rather than overrunning.
     */
    private static int baseEnd(int overlayStart, int size) {
        return overlayStart == Integer.MAX_VALUE ? size : clamp(overlayStart, 0, size);
    }

    /**
     * Draws styled text with the multiline editor's scrolling, cursor and selection.
     */
    private void renderMultilineWidgetText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) {
            return;
        }
        int x = box.getX() + 4;
        int y = box.getY() + 4;
        int width = Math.max(1, box.getWidth() - 8);
        int height = Math.max(1, box.getHeight() - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean focused = isFocusedWidget(box);
        // The cursor blinks in 300 ms steps. It shows during even steps and hides during odd ones,
        // so one full blink takes 600 ms. It never shows while unfocused.
        boolean showCursor = focused && (System.currentTimeMillis() / 300L % 2L == 0L);
        boolean hasSelection = multilineTextHasSelection(textField);
        Object selection = hasSelection ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        // The scissor is released in finally so an exception while drawing a line cannot leave
        // clipping active. The scrollbar is drawn after release so it is not cut off.
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
            // The line bounds are clamped into the text, so the substring calls below stay in
            // range and end is never before begin.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            // Each line is 9 pixels tall and shifted up by the scroll amount. For example, the
            // third line (index 2) with scroll 5 lands at y + 18 - 5 = y + 13.
            int lineY = y + lineIndex++ * 9 - scroll;
            // Lines wholly above or below the box are skipped. lineIndex was already advanced, so
            // later lines keep their vertical position.
            if (lineY + 9 < y || lineY > y + height) {
                continue;
            }
            if (selection != null) {
                // The selection ends may arrive in either order, so min and max normalise them
                // before intersecting with this line's [begin, end) range.
                int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                if (highlightStart < highlightEnd) {
                    int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                    int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                    graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            if (end > begin) {
                drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, -2039584);
            }
            int safeCursor = clamp(cursor, 0, value.length());
            // When the cursor sits on a boundary, its offset equals both one line's end and the
            // next line's begin. cursorDrawn keeps it to a single bar on the first matching line.
            if (!cursorDrawn && showCursor && safeCursor >= begin && safeCursor <= end) {
                int cursorX = x + font.width(value.substring(begin, safeCursor));
                // The cursor is clamped so it stays inside the text area horizontally.
                cursorX = Math.min(x + width - 1, Math.max(x, cursorX));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xffffffff);
                cursorDrawn = true;
            }
            }
        } finally {
            disableEditorScissor(graphics);
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    private void drawStyledDescriptionRange(GuiGraphics graphics, String text, int start, int end, int x, int y,
            int defaultColor) {
        // Styles are resolved against the full text length and then looked up per offset. This
        // list is empty when no catalog entry is selected.
        List<FactionSettings.TextStyle> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, start);
        int cursorX = x;
        // The offset advances by code point so a surrogate pair is never split across two
        // segments.
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, offset);
            // Runs of characters with equal style are drawn as one segment. cursorX advances by
            // each segment's measured width so the next segment starts where the last ended.
            if (!sameTextStyle(active, next)) {
                cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = next;
            }
        }
        if (segmentStart < end) {
            drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    private int drawStyledSegment(GuiGraphics graphics, String segment, FactionSettings.TextStyle style, int x, int y,
            int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        // Bold, italic, underline and strikethrough become section-sign codes in front of the
        // text. Colour is passed separately as the draw colour, and the returned width is measured
        // on the prefixed string.
        String render = textStylePrefix(style) + segment;
        // A style colour that fails to parse falls back to the line's default colour.
        int color = style == null ? defaultColor : parseColor(style.color(), defaultColor);
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private List<FactionSettings.TextStyle> descriptionStyles(int textLength) {
        FactionCatalog selected = selectedCatalog(factionCatalog());
        return selected == null ? List.of()
                : FactionTextStyleSupport.styles(array(presentation(selected.id), "descriptionStyles"), textLength);
    }

    private static boolean sameTextStyle(FactionSettings.TextStyle left, FactionSettings.TextStyle right) {
        // Two nulls, or the same instance, count as equal. If only one side is null, the styles
        // differ and a new segment starts.
        return left == right || left != null && right != null && left.color().equals(right.color())
                && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    private static String textStylePrefix(FactionSettings.TextStyle style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('\u00a7').append('l');
        if (style.italic()) out.append('\u00a7').append('o');
        if (style.underline()) out.append('\u00a7').append('n');
        if (style.strikethrough()) out.append('\u00a7').append('m');
        return out.toString();
    }

    private static void renderChildWidget(GuiEventListener listener, GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        // Children that are not renderable are listeners only and draw nothing.
        if (listener instanceof Renderable renderable) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

}
