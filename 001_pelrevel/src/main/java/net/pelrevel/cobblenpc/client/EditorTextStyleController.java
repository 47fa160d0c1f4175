/*
 * Adds a style popup for rich text fields registered with an owner screen. While the popup is
 * closed, mouse and key events are routed to the registered or focused field. While it is open,
 * the popup consumes every event. Opening captures the selected range and seeds the colour and
 * flags from the styles overlapping it. The user edits them with a hex box, a colour palette and
 * four toggles. Apply writes one Style over the range, or null after Clear, and close returns
 * focus to the field.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

final class EditorTextStyleController {
    private final Screen owner;

    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private final List<EditorRichTextWidget> fields = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    private EditorRichTextWidget target;
    private EditBox hex;
    /**
     * x and y give the popup's top-left corner in editor coordinates. start and end hold the
     * selection captured at open time, and rgb is a 24-bit colour.
     */
    private int x, y, start, end, rgb;
    /**
     * clearPending is set by Clear and undone by any toggle or palette pick.
     */
    private boolean bold, italic, underline, strike, clearPending, paletteDragging;

    EditorTextStyleController(Screen owner) {
        this.owner = owner;
    }

    <T extends EditorRichTextWidget> T register(T field) {
        fields.add(field);
        return field;
    }

    /**
     * close restores focus to the former target, but focus is then cleared, so the owner ends with
     * nothing focused.
     */
    void reset() {
        close();
        fields.clear();
        owner.setFocused(null);
    }

    boolean isOpen() {
        return target != null;
    }

    /**
     * Null or empty fields are ignored; otherwise the whole text becomes the range to style.
     */
    void openWhole(EditorRichTextWidget field, double mouseX, double mouseY) {
        if (field == null || field.getValue().isEmpty()) return;
        field.selectAll();
        open(field, mouseX, mouseY);
    }

    void close() {
        EditorRichTextWidget wasTarget = target;
        // target is cleared first so isOpen reports false from here on.
        target = null;
        buttons.clear();
        hex = null;
        paletteDragging = false;
        owner.setDragging(false);
        if (wasTarget != null) {
            owner.setFocused(wasTarget);
            wasTarget.setFocused(true);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (isOpen()) {
            // Any non-left click, or any click outside the 420 by 300 panel, closes the popup and
            // is consumed.
            if (button != 0 || mouseX < x || mouseX >= x + 420 || mouseY < y || mouseY >= y + 300) {
                close();
                return true;
            }
            if (labelRegions.click(mouseX, mouseY, button)) return true;
            if (paletteContains(mouseX, mouseY)) {
                paletteDragging = true;
                palette(mouseX, mouseY);
                return true;
            }
            if (hex.mouseClicked(mouseX, mouseY, button)) {
                hex.setFocused(true);
                return true;
            }
            hex.setFocused(false);
            // Iterates over a copy because Apply and Cancel call close, which empties buttons
            // mid-loop. At most one button handles the click.
            for (Button widget : List.copyOf(buttons)) if (widget.mouseClicked(mouseX, mouseY, button)) break;
            return true;
        }

        for (EditorRichTextWidget widget : fields) {
            if (!widget.visible || !widget.active || !widget.isMouseOver(mouseX, mouseY)) continue;
            // A right click over a field is always consumed, but it opens the popup only when text
            // is selected.
            if (button == 1) {
                if (widget.hasSelection()) open(widget, mouseX, mouseY);
                return true;
            }
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                owner.setFocused(widget);
                widget.setFocused(true);
                // Left clicks mark the owner as dragging so that later drags reach the focused
                // field.
                owner.setDragging(button == 0);
                return true;
            }
        }
        return false;
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isOpen()) {
            if (labelRegions.drag(mouseX, mouseY, button)) return true;
            // Palette drags only update the colour when the press started inside the palette.
            if (paletteDragging && button == 0) palette(mouseX, mouseY);
            return true;
        }
        return owner.getFocused() instanceof EditorRichTextWidget widget
                && widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on every release so that a drag started in the palette cannot continue after the
        // button is let go.
        paletteDragging = false;
        if (button == 0) owner.setDragging(false);
        if (isOpen()) {
            labelRegions.release(button);
            return true;
        }
        return owner.getFocused() instanceof EditorRichTextWidget widget
                && widget.mouseReleased(mouseX, mouseY, button);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (isOpen()) {
            labelRegions.wheel(mouseX, mouseY, deltaY);
            return true;
        }
        for (EditorRichTextWidget widget : fields) {
            if (widget.mouseScrolled(mouseX, mouseY, deltaX, deltaY)) return true;
        }
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (isOpen()) {
            // Escape cancels, Enter applies, and other keys go to the hex box; all are consumed.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) close();
            else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) apply();
            else hex.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return owner.getFocused() instanceof EditorRichTextWidget widget && widget.keyPressed(keyCode, scanCode, modifiers);
    }

    boolean charTyped(char codePoint, int modifiers) {
        if (isOpen()) {
            hex.charTyped(codePoint, modifiers);
            return true;
        }
        return owner.getFocused() instanceof EditorRichTextWidget widget && widget.charTyped(codePoint, modifiers);
    }

    private void open(EditorRichTextWidget field, double mouseX, double mouseY) {
        target = field;
        start = field.selection().beginIndex();
        end = field.selection().endIndex();
        rgb = 0xffffff;
        clearPending = false;
        strike = underline = italic = bold = false;
        // Keeps the last style that overlaps the range. For selection 3..8 with styles 0..4 and
        // 6..10, the values from 6..10 win. A -1 colour fallback masks to 0xffffff, which is
        // white.
        for (RichTextStyleSupport.Style style : RichTextStyleSupport.styles(field.styles(), field.getValue().length())) {
            if (style.start() >= end || style.end() <= start) continue;
            rgb = RichTextStyleSupport.color(style, -1) & 0xffffff;
            bold = style.bold();
            italic = style.italic();
            underline = style.underline();
            strike = style.strikethrough();
        }
        double scale = AddonEditorViewport.renderScale(owner.width, owner.height);
        // Clamped so the 420 by 300 panel stays 4 pixels inside the editor area.
        x = Mth.clamp((int) mouseX, 4, AddonEditorViewport.editorWidth(owner.width, scale) - 424);
        y = Mth.clamp((int) mouseY, 4, AddonEditorViewport.editorHeight(owner.height, scale) - 304);
        Font font = Minecraft.getInstance().font;
        hex = DrmEditorUi.textField(font, x + 16, y + 54, 106, 18, tr("color"));
        hex.setMaxLength(9);
        hex.setValue(colorHex());
        add(x + 130, y + 53, 54, "copy", b -> Minecraft.getInstance().keyboardHandler.setClipboard(hex.getValue()));
        add(x + 190, y + 53, 54, "paste", b -> {
            // Clipboard text is trimmed and parsed; invalid text leaves rgb unchanged.
            hex.setValue(Minecraft.getInstance().keyboardHandler.getClipboard().trim());
            readHex();
        });
        add(x + 16, y + 240, 30, "bold", b -> { bold = !bold; clearPending = false; });
        add(x + 52, y + 240, 30, "italic", b -> { italic = !italic; clearPending = false; });
        add(x + 88, y + 240, 30, "underline", b -> { underline = !underline; clearPending = false; });
        add(x + 124, y + 240, 30, "strike", b -> { strike = !strike; clearPending = false; });
        add(x + 188, y + 240, 64, "apply", b -> apply());
        add(x + 260, y + 240, 64, "clear", b -> clearPending = true);
        add(x + 332, y + 240, 72, "cancel", b -> close());
    }

    private void add(int bx, int by, int width, String key, Button.OnPress action) {
        buttons.add(DrmEditorUi.button(bx, by, width, 20, tr(key), action));
    }

    /**
     * Accepts exactly six hex digits with an optional leading #, so "#1a2B3c" gives 0x1A2B3C.
     * Anything else returns false and keeps rgb.
     */
    private boolean readHex() {
        String value = hex.getValue().trim().replaceFirst("^#", "");
        if (!value.matches("[0-9a-fA-F]{6}")) return false;
        rgb = Integer.parseInt(value, 16);
        return true;
    }

    private void apply() {
        // Clear skips hex validation. Otherwise an invalid hex keeps the popup open and nothing is
        // applied.
        if (!clearPending && !readHex()) return;
        target.applyStyle(clearPending ? null : new RichTextStyleSupport.Style(start, end, colorHex(),
                bold, italic, underline, strike), start, end);
        close();
    }

    private String colorHex() {
        // Always six uppercase digits: 0xA7 becomes "#0000A7".
        return String.format(Locale.ROOT, "#%06X", rgb);
    }

    private boolean paletteContains(double mouseX, double mouseY) {
        return mouseX >= x + 16 && mouseX < x + 404 && mouseY >= y + 110 && mouseY < y + 222;
    }

    /**
     * Hue runs left to right. Downward, saturation is min(1, 2v) and brightness is min(1, 2(1 -
     * v)). The top row is white, the middle is fully saturated, and the bottom is black; v = 0.25
     * gives saturation 0.5 and brightness 1.
     */
    private int paletteColor(double mouseX, double mouseY) {
        float hue = Mth.clamp((float) ((mouseX - x - 16.0) / 388.0), 0.0f, 1.0f);
        float value = Mth.clamp((float) ((mouseY - y - 110.0) / 112.0), 0.0f, 1.0f);
        return Mth.hsvToRgb(hue, Math.min(1.0f, value * 2.0f), Math.min(1.0f, (1.0f - value) * 2.0f));
    }

    private void palette(double mouseX, double mouseY) {
        rgb = paletteColor(mouseX, mouseY);
        hex.setValue(colorHex());
        clearPending = false;
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int width, int height) {
        if (!isOpen()) return;
        // Label regions are reset before they are drawn again, so clicks match this frame's
        // layout.
        labelRegions.beginFrame();
        EditorFlyoutUi.drawBackdrop(graphics, width, height);
        graphics.pose().pushPose();
        // Raised to z 900 so the popup draws over the owner's widgets.
        graphics.pose().translate(0.0f, 0.0f, 900.0f);
        EditorFlyoutUi.drawPanel(graphics, x, y, 420, 300);
        Font font = Minecraft.getInstance().font;
        DrmEditorUi.drawText(graphics, font, tr("title"), x + 16, y + 14, 0xffa7ff70);
        labelRegions.draw(graphics, font, target.getValue().substring(start, end),
                x + 16, y + 30, 388, 20, DrmEditorUi.textColor());
        hex.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(x + 260, y + 54, x + 404, y + 75, 0xff000000 | rgb);
        // readHex also copies valid typed text into rgb, so the swatch drawn next frame follows
        // typing.
        DrmEditorUi.drawText(graphics, font, tr(readHex() ? "selection_help" : "invalid_color"),
                x + 16, y + 88, 0xffffd37a);
        // Drawn as 4 by 4 cells sampled at each cell's corner, giving 97 by 28 cells.
        for (int py = 0; py < 112; py += 4) {
            for (int px = 0; px < 388; px += 4) {
                graphics.fill(x + 16 + px, y + 110 + py, x + 20 + px, y + 114 + py,
                        0xff000000 | paletteColor(x + 16 + px, y + 110 + py));
            }
        }
        for (Button button : buttons) button.render(graphics, mouseX, mouseY, partialTick);
        boolean[] selected = { bold, italic, underline, strike };
        for (int i = 0; i < selected.length; i++) {
            // Outlines mark the active toggles, and the 36 pixel step matches button x offsets 16,
            // 52, 88 and 124.
            if (selected[i]) graphics.renderOutline(x + 16 + i * 36, y + 240, 30, 20, 0xffa7ff70);
        }
        DrmEditorUi.drawText(graphics, font, tr(clearPending ? "clear_pending" : "apply_help"),
                x + 16, y + 278, DrmEditorUi.mutedTextColor());
        graphics.pose().popPose();
    }

    private static Component tr(String key) {
        return Component.translatable("screen.cobble_npc.text_style." + key);
    }
}
