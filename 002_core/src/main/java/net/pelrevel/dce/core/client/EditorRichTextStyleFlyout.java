/*
 * Holds the state of a floating panel for choosing one style for a text range (RGB colour plus
 * bold, italic, underline and strikethrough) and turns mouse input into actions. open seeds the
 * range and choices from the last existing style that overlaps the range and places the panel near
 * the mouse; click and drag then change the pending choice. click reports APPLY without changing
 * any state, leaving replacement() to build the result, which is null while a clear is pending.
 * Layout rectangles are rebuilt from the panel position in open and on every render, and a null
 * panel is what marks the flyout as closed.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class EditorRichTextStyleFlyout {
    private static final int WIDTH = 420;
    private static final int HEIGHT = 286;

    /**
     * Null while closed; every other rectangle is derived from it by layout.
     */
    private Rect panel;
    private Rect palette;
    private Rect bold;
    private Rect italic;
    private Rect underline;
    private Rect strike;
    private Rect apply;
    private Rect clear;
    private Rect close;
    /**
     * Key of the edited field, handed back unchanged through fieldKey().
     */
    private String fieldKey = "";
    private String target = "";
    /**
     * Range [start, end) set by open; -1 only before the first open.
     */
    private int start = -1;
    private int end = -1;
    /**
     * Channels of the pending colour, each 0 to 255, white by default.
     */
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    private boolean boldEnabled;
    private boolean italicEnabled;
    private boolean underlineEnabled;
    private boolean strikeEnabled;
    /**
     * Set by the clear button and reset by any other edit; while set, replacement() yields null.
     */
    private boolean clearPending;

    void open(
            String fieldKey,
            String target,
            int start,
            int end,
            List<RichTextStyleSupport.Style> styles,
            double mouseX,
            double mouseY,
            int surfaceWidth,
            int surfaceHeight
    ) {
        this.fieldKey = fieldKey == null ? "" : fieldKey;
        this.target = target == null ? "" : target;
        // The range is normalized so that 0 ≤ start ≤ end: start 8 and end 3 store 3 to 8, while
        // -4 and -2 store 0 to 0.
        this.start = Math.max(0, Math.min(start, end));
        this.end = Math.max(this.start, Math.max(start, end));
        // Every choice is reset before styles are read, so nothing from a previous open survives
        // when no style overlaps.
        this.red = 255;
        this.green = 255;
        this.blue = 255;
        this.boldEnabled = false;
        this.italicEnabled = false;
        this.underlineEnabled = false;
        this.strikeEnabled = false;
        this.clearPending = false;
        RichTextStyleSupport.Style source = null;
        if (styles != null) {
            for (RichTextStyleSupport.Style style : styles) {
                // Overlap is strict on both sides and the loop runs to the end, so the last
                // overlapping style in list order wins; a style ending exactly at start is
                // ignored.
                if (style.start() < this.end && style.end() > this.start) source = style;
            }
        }
        if (source != null) {
            // Colour text that fails to parse falls back to white.
            int color = parseColor(source.color(), 0xFFFFFF);
            this.red = (color >> 16) & 0xFF;
            this.green = (color >> 8) & 0xFF;
            this.blue = color & 0xFF;
            this.boldEnabled = source.bold();
            this.italicEnabled = source.italic();
            this.underlineEnabled = source.underline();
            this.strikeEnabled = source.strikethrough();
        }

        // The panel's corner follows the mouse but stays 4 pixels inside the surface; on a
        // 400-wide surface the upper bound is max(4, 400 - 420 - 4) = 4, so x becomes 4.
        int x = clamp((int) Math.round(mouseX), 4, Math.max(4, surfaceWidth - WIDTH - 4));
        int y = clamp((int) Math.round(mouseY), 4, Math.max(4, surfaceHeight - HEIGHT - 4));
        this.panel = new Rect(x, y, WIDTH, HEIGHT);
        // Runs after panel is set, since click needs the button rectangles it creates.
        layout();
    }

    boolean isOpen() {
        return panel != null;
    }

    void close() {
        panel = null;
    }

    String fieldKey() {
        return fieldKey;
    }

    int start() {
        return start;
    }

    int end() {
        return end;
    }

    /**
     * Builds a style over the stored range from the pending colour and toggles, or null when a
     * clear is pending or the range is empty.
     */
    RichTextStyleSupport.Style replacement() {
        if (clearPending || end <= start) return null;
        return new RichTextStyleSupport.Style(
                start,
                end,
                EditorRgbPalette.hex(rgb()),
                boldEnabled,
                italicEnabled,
                underlineEnabled,
                strikeEnabled
        );
    }

    /**
     * Any button other than the left closes the panel; for the left button the palette is tested
     * first, then toggles and buttons in order, and other clicks inside the panel are absorbed
     * with NONE.
     */
    Action click(double mouseX, double mouseY, int button) {
        if (panel == null) return Action.NONE;
        if (button != 0) {
            close();
            return Action.CLOSE;
        }
        // A palette hit sets the colour and consumes the click.
        if (updatePalette(mouseX, mouseY)) return Action.NONE;
        if (bold.contains(mouseX, mouseY)) {
            boldEnabled = !boldEnabled;
            // Every edit cancels a pending clear, so the last action before APPLY decides whether
            // the result is a style or null.
            clearPending = false;
            return Action.NONE;
        }
        if (italic.contains(mouseX, mouseY)) {
            italicEnabled = !italicEnabled;
            clearPending = false;
            return Action.NONE;
        }
        if (underline.contains(mouseX, mouseY)) {
            underlineEnabled = !underlineEnabled;
            clearPending = false;
            return Action.NONE;
        }
        if (strike.contains(mouseX, mouseY)) {
            strikeEnabled = !strikeEnabled;
            clearPending = false;
            return Action.NONE;
        }
        // APPLY leaves the panel open and its state unchanged.
        if (apply.contains(mouseX, mouseY)) return Action.APPLY;
        if (clear.contains(mouseX, mouseY)) {
            clearPending = true;
            return Action.NONE;
        }
        // The close button and any point outside the panel both close the flyout.
        if (close.contains(mouseX, mouseY) || !panel.contains(mouseX, mouseY)) {
            close();
            return Action.CLOSE;
        }
        return Action.NONE;
    }

    /**
     * Left-button drags over the palette keep recolouring; anywhere else the drag returns false.
     */
    boolean drag(double mouseX, double mouseY, int button) {
        return panel != null && button == 0 && updatePalette(mouseX, mouseY);
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, Labels labels) {
        if (panel == null || graphics == null || font == null) return;
        // Layout is recomputed each frame from the current panel position.
        layout();
        EditorFlyoutUi.drawPanel(graphics, panel.x, panel.y, panel.width, panel.height);
        int x = panel.x;
        int y = panel.y;
        graphics.drawString(font, labels.title(), x + 16, y + 14, 0xFFA7FF70, false);
        graphics.drawString(font, target, x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "R  " + red, x + 54, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "G  " + green, x + 128, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "B  " + blue, x + 202, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // The swatch runs from 134 to 16 pixels left of the panel's right edge, 118 by 34, with
        // its hex code drawn in a colour chosen to read on it.
        int swatchX = x + panel.width - 134;
        int swatchY = y + 46;
        graphics.fill(swatchX, swatchY, x + panel.width - 16, swatchY + 34, 0xFF000000 | rgb());
        graphics.renderOutline(swatchX, swatchY, x + panel.width - 16 - swatchX, 34, 0xFF9DC5FF);
        graphics.drawString(font, EditorRgbPalette.hex(rgb()), swatchX + 8, swatchY + 12, EditorRgbPalette.readableTextColor(rgb()), false);

        EditorRgbPalette.draw(graphics, palette.x, palette.y, palette.width, palette.height);
        drawToggle(graphics, font, bold, "B", boldEnabled, mouseX, mouseY);
        drawToggle(graphics, font, italic, "I", italicEnabled, mouseX, mouseY);
        drawToggle(graphics, font, underline, "U", underlineEnabled, mouseX, mouseY);
        drawToggle(graphics, font, strike, "S", strikeEnabled, mouseX, mouseY);
        drawButton(graphics, font, apply, labels.apply(), mouseX, mouseY, 0xFF2D4A34);
        // The clear button darkens to a red tone while a clear is pending.
        drawButton(graphics, font, clear, labels.clear(), mouseX, mouseY, clearPending ? 0xFF6A3030 : 0xFF4A2D34);
        drawButton(graphics, font, close, labels.close(), mouseX, mouseY, 0xFF20252D);
        graphics.drawString(font, clearPending ? labels.clearPending() : labels.guide(), x + 16, y + panel.height - 30, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Places every control at a fixed offset from the panel's corner: the palette 88 pixels down
     * and as wide as the panel less 32, which is 388 here, and the toggles and action buttons on
     * one row 222 pixels down.
     */
    private void layout() {
        if (panel == null) return;
        int x = panel.x;
        int y = panel.y;
        palette = new Rect(x + 16, y + 88, panel.width - 32, 122);
        bold = new Rect(x + 16, y + 222, 44, 22);
        italic = new Rect(x + 66, y + 222, 44, 22);
        underline = new Rect(x + 116, y + 222, 44, 22);
        strike = new Rect(x + 166, y + 222, 44, 22);
        apply = new Rect(x + panel.width - 206, y + 222, 58, 22);
        clear = new Rect(x + panel.width - 142, y + 222, 58, 22);
        close = new Rect(x + panel.width - 78, y + 222, 62, 22);
    }

    /**
     * The rounded mouse point, made relative to the palette, becomes a packed RGB colour whose
     * three bytes set the channels.
     */
    private boolean updatePalette(double mouseX, double mouseY) {
        if (palette == null || !palette.contains(mouseX, mouseY)) return false;
        int color = EditorRgbPalette.colorAt(
                (int) Math.round(mouseX) - palette.x,
                (int) Math.round(mouseY) - palette.y,
                palette.width,
                palette.height
        );
        this.red = (color >> 16) & 0xFF;
        this.green = (color >> 8) & 0xFF;
        this.blue = color & 0xFF;
        this.clearPending = false;
        return true;
    }

    private void drawToggle(GuiGraphics graphics, Font font, Rect rect, String label, boolean active, int mouseX, int mouseY) {
        drawButton(graphics, font, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
    }

    private void drawButton(GuiGraphics graphics, Font font, Rect rect, String label, int mouseX, int mouseY, int color) {
        boolean hovered = rect.contains(mouseX, mouseY);
        // The skinned button is tried first; the flat fill and outline are the fallback, with
        // hover overriding the given colour.
        boolean skinned = DrmUiSkinRenderer.drawClientButton(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered);
        if (!skinned) {
            graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, hovered ? 0xFF2E4A70 : color);
            graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, hovered ? 0xFF9DC5FF : 0xFF5A6573);
        }
        // Labels are centred, but placed at least 4 pixels from the left edge when they would not
        // fit.
        int tx = rect.x + Math.max(4, (rect.width - font.width(label)) / 2);
        graphics.drawString(font, label, tx, rect.y + 7, 0xFFFFFFFF, false);
    }

    /**
     * Packs the channels as 0xRRGGBB with no alpha; render adds 0xFF000000 for an opaque swatch.
     */
    private int rgb() {
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Accepts an optional leading '#', parses the rest as hex and keeps 24 bits; null, empty or
     * non-hex input yields the fallback.
     */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        try {
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Result of click: NONE when absorbed or ignored, APPLY from the apply button, CLOSE once the
     * panel has closed itself.
     */
    @Environment(EnvType.CLIENT)
    enum Action {
        NONE,
        APPLY,
        CLOSE
    }

    /**
     * Caller-supplied text for the title, the three action buttons and the footer, which shows
     * clearPending instead of guide while a clear is pending.
     */
    @Environment(EnvType.CLIENT)
    record Labels(String title, String apply, String clear, String close, String guide, String clearPending) {
    }

    @Environment(EnvType.CLIENT)
    private record Rect(int x, int y, int width, int height) {
        /**
         * Inclusive on all four edges, so a point exactly on the right or bottom border counts as
         * inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

}
