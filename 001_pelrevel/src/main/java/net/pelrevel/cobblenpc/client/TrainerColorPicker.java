/*
 * Shows a modal color picker drawn over an owner screen. open seeds both the working color and the
 * Reset color from hex strings, and left clicks or drags on the palette replace only the RGB
 * channels. Apply formats the color as hex and hands it to the callback given to open. bind
 * registers the three buttons once, and render places them again on every frame. Each mouse and
 * key handler returns false while the picker is closed, so the owner screen handles the event, and
 * true while it is open, so the event is consumed; mouseReleased is the one exception and always
 * defers to labelRegions. layout is recomputed from the screen size on every call, so drawing and
 * hit tests use the same geometry.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TrainerColorPicker {
    /**
     * Draws the wrapped help text and handles its drag, wheel and release input; beginFrame is
     * called at the start of each render.
     */
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    private static final int PANEL_WIDTH = 620;
    private static final int PANEL_HEIGHT = 360;
    private static final int PALETTE_HEIGHT = 154;
    private static final int BUTTON_WIDTH = 82;
    private static final int BUTTON_HEIGHT = 22;
    /**
     * When true, palette colors come from DrmRgbPaletteBridge.colorAt, and render tries the bridge
     * before falling back to the built-in gradient.
     */
    private final boolean drmPalette;

    TrainerColorPicker() {
        this(false);
    }

    TrainerColorPicker(boolean drmPalette) {
        this.drmPalette = drmPalette;
    }
    /**
     * Action indices are fixed: 0 is Reset, 1 is Apply and 2 is Cancel. The order of the lists in
     * bind must match the indices that render passes to place.
     */
    private final DrmModalActions actions = new DrmModalActions();

    private boolean open;
    private Component target = Component.empty();
    private Consumer<String> applyAction;
    /**
     * Used when no fallback string parses; formatted, this default reads "#FFB347".
     */
    private ParsedColor fallback = new ParsedColor(255, 255, 179, 71, false);
    private int alpha = 255;
    private int red = 255;
    private int green = 179;
    private int blue = 71;
    /**
     * True only when the parsed input had 8 hex digits, which makes hexColor write the alpha byte
     * as well.
     */
    private boolean includeAlpha;

    void bind(Screen owner, Consumer<AbstractWidget> register) {
        // Reset restores the fallback color, not the value that was shown when the picker opened.
        actions.bind(owner, register,
                List.of(
                        label("reset"),
                        label("apply"),
                        label("cancel")),
                List.of(
                        (Runnable) () -> set(fallback),
                        (Runnable) this::apply,
                        (Runnable) this::cancel));
    }

    private Component label(String suffix) {
        return Component.translatable("screen.cobble_npc.trainer.color_picker." + suffix);
    }

    private void apply() {
        // The callback and hex value are captured before cancel clears applyAction and closes the
        // picker, so the callback runs with the picker already closed.
        Consumer<String> action = applyAction;
        String value = hexColor();
        cancel();
        if (action != null) action.accept(value);
    }

    boolean keyPressed(int key, int scan, int modifiers) {
        if (!open) return false;
        // 256 is GLFW's Escape key code. While the picker is open every key returns true, so no
        // key reaches the owner screen.
        if (key == 256) {
            cancel();
        } else {
            actions.key(key, scan, modifiers);
        }
        return true;
    }

    boolean isOpen() {
        return open;
    }

    void open(Component target, String value, String fallbackValue, Consumer<String> applyAction) {
        this.target = target == null ? Component.empty() : target;
        // A missing or malformed fallbackValue gives the built-in default. The value is then
        // parsed against that fallback, so a bad value opens showing the fallback color.
        this.fallback = parse(fallbackValue, new ParsedColor(255, 255, 179, 71, false));
        set(parse(value, fallback));
        this.applyAction = applyAction;
        this.open = true;
        actions.open();
    }

    void cancel() {
        open = false;
        actions.close();
        applyAction = null;
    }

    void render(GuiGraphics context, Font textRenderer, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        if (!open) return;
        labelRegions.beginFrame();
        PickerLayout layout = layout(screenWidth, screenHeight);
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        DrmEditorUi.drawText(context, textRenderer, Component.translatable("screen.cobble_npc.trainer.color_picker.title"), layout.x() + 18, layout.y() + 16, 0xffa7ff70);
        DrmEditorUi.drawText(context, textRenderer, Component.translatable("screen.cobble_npc.trainer.color_picker.target", target), layout.x() + 18, layout.y() + 36, 0xffaeb7c5);
        DrmEditorUi.drawText(context, textRenderer,
                Component.translatable("screen.cobble_npc.trainer.color_picker.channels", red, green, blue),
                layout.x() + 18,
                layout.y() + 66,
                0xffe8eef8);
        // The swatch runs from 184 to 28 pixels in from the panel's right edge, giving a box 156
        // wide and 42 tall.
        int swatchX = layout.x() + layout.width() - 184;
        int swatchY = layout.y() + 52;
        DrmEditorUi.drawText(context, textRenderer, Component.translatable("screen.cobble_npc.trainer.color_picker.selected"), swatchX, swatchY - 14, 0xffe8eef8);
        context.fill(swatchX, swatchY, layout.x() + layout.width() - 28, swatchY + 42, argb());
        context.renderOutline(swatchX, swatchY, layout.x() + layout.width() - 28 - swatchX, 42, 0xff6fa8ff);
        String hex = hexColor();
        // The hex label is drawn on the swatch in dark or white text, whichever readableTextColor
        // picks for the current color.
        DrmEditorUi.drawText(context, textRenderer, hex, swatchX + 10, swatchY + 16, readableTextColor());

        // Falls back to the built-in HSV gradient when the DRM palette is off or cannot draw
        if (!drmPalette || !DrmRgbPaletteBridge.draw(context, layout.paletteX(), layout.paletteY(), layout.paletteWidth(), layout.paletteHeight())) {
            // The palette is filled in 3-pixel cells, and Math.min trims the last row and column
            // to the palette edge. For example, with a width of 584, the cell at px 582 fills only
            // to 584.
            for (int py = 0; py < layout.paletteHeight(); py += 3) {
                for (int px = 0; px < layout.paletteWidth(); px += 3) {
                    int rgb = colorFromPalette(px, py, layout.paletteWidth(), layout.paletteHeight());
                    context.fill(layout.paletteX() + px,
                            layout.paletteY() + py,
                            layout.paletteX() + Math.min(layout.paletteWidth(), px + 3),
                            layout.paletteY() + Math.min(layout.paletteHeight(), py + 3),
                            0xff000000 | rgb);
                }
            }
        }
        context.renderOutline(layout.paletteX(), layout.paletteY(), layout.paletteWidth(), layout.paletteHeight(), 0xff6fa8ff);
        drawWrapped(context, textRenderer,
                Component.translatable("screen.cobble_npc.trainer.color_picker.help"),
                layout.x() + 18,
                layout.y() + layout.height() - 58,
                layout.width() - 36,
                2,
                0xffaeb7c5);
        // Each button is its label width plus 20, at least 48. Buttons are laid out right to left
        // from an 18-pixel inset with 8-pixel gaps.
        int resetWidth = Math.max(48, textRenderer.width(label("reset")) + 20);
        int applyWidth = Math.max(48, textRenderer.width(label("apply")) + 20);
        int cancelWidth = Math.max(48, textRenderer.width(label("cancel")) + 20);
        int cancelX = layout.x() + layout.width() - 18 - cancelWidth;
        int applyX = cancelX - 8 - applyWidth;
        actions.place(0, applyX - 8 - resetWidth, layout.buttonY(), resetWidth, label("reset"));
        actions.place(1, applyX, layout.buttonY(), applyWidth, label("apply"));
        actions.place(2, cancelX, layout.buttonY(), cancelWidth, label("cancel"));
        actions.render(context, mouseX, mouseY, 0f);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button, int screenWidth, int screenHeight) {
        if (!open) return false;
        // Button clicks are checked first. Any other click is consumed, even one outside the
        // panel, and only a left click inside the palette changes the color.
        if (actions.click(mouseX, mouseY, button)) return true;
        if (button == 0) updateFromPalette(mouseX, mouseY, layout(screenWidth, screenHeight));
        return true;
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, int screenWidth, int screenHeight) {
        if (!open) return false;
        // A drag on the label regions takes priority over picking from the palette.
        if (labelRegions.drag(mouseX, mouseY, button)) return true;
        if (button == 0) updateFromPalette(mouseX, mouseY, layout(screenWidth, screenHeight));
        return true;
    }

    boolean mouseScrolled(double x, double y, double delta) {
        if (!open) return false;
        labelRegions.wheel(x, y, delta);
        return true;
    }

    boolean mouseReleased(int button) {
        return labelRegions.release(button);
    }

    private void updateFromPalette(double mouseX, double mouseY, PickerLayout layout) {
        // Clicks outside the palette do nothing; mouse coordinates are truncated to whole pixels
        // before the offset is taken.
        if (!inside(mouseX, mouseY, layout.paletteX(), layout.paletteY(), layout.paletteWidth(), layout.paletteHeight())) return;
        int rgb = colorFromPalette((int) mouseX - layout.paletteX(), (int) mouseY - layout.paletteY(), layout.paletteWidth(), layout.paletteHeight());
        // Only RGB is replaced, so alpha and includeAlpha from an 8-digit input survive palette
        // picks.
        red = (rgb >> 16) & 0xff;
        green = (rgb >> 8) & 0xff;
        blue = rgb & 0xff;
    }

    private void set(ParsedColor color) {
        alpha = color.alpha();
        red = color.red();
        green = color.green();
        blue = color.blue();
        includeAlpha = color.includeAlpha();
    }

    private int argb() {
        // Each channel is clamped to 0 to 255 so that no value spills into a neighboring byte of
        // the packed ARGB.
        return (clamp(alpha, 0, 255) << 24)
                | (clamp(red, 0, 255) << 16)
                | (clamp(green, 0, 255) << 8)
                | clamp(blue, 0, 255);
    }

    private String hexColor() {
        // With alpha 128 and RGB 255,179,71, this gives "#80FFB347" when includeAlpha is true and
        // "#FFB347" when it is false.
        return includeAlpha
                ? String.format(Locale.ROOT, "#%02X%02X%02X%02X", alpha, red, green, blue)
                : String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
    }

    private int readableTextColor() {
        // Integer weighted luma. For 255,179,71 it is (76245 + 105073 + 8094) / 1000 = 189, which
        // is above 150, so the text is dark.
        int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
        return luminance > 150 ? 0xff111820 : 0xffffffff;
    }

    private static ParsedColor parse(String value, ParsedColor fallback) {
        // Null becomes empty and fails the length check. One "#", "0x" or "0X" prefix is removed,
        // and any length other than 6 or 8 returns the fallback.
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        else if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
        if (clean.length() != 6 && clean.length() != 8) return fallback;
        try {
            // Eight digits are read as AARRGGBB; for example, "#80FF0000" gives alpha 128, red
            // 255, green 0, blue 0 and includeAlpha true. A non-hex digit throws, which returns
            // the fallback.
            long parsed = Long.parseLong(clean, 16);
            boolean argb = clean.length() == 8;
            int alpha = argb ? (int) ((parsed >> 24) & 0xffL) : 255;
            return new ParsedColor(alpha,
                    (int) ((parsed >> 16) & 0xffL),
                    (int) ((parsed >> 8) & 0xffL),
                    (int) (parsed & 0xffL),
                    argb);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private int colorFromPalette(int x, int y, int width, int height) {
        if (drmPalette) return DrmRgbPaletteBridge.colorAt(x, y, width, height);
        // Hue runs across x, and moving down y lowers saturation to 0.38 and value to 0.72 at the
        // bottom row. Math.max(1, …) avoids division by zero at a width or height of 1.
        float hue = clampFloat(x / (float) Math.max(1, width - 1), 0f, 1f);
        float vertical = clampFloat(y / (float) Math.max(1, height - 1), 0f, 1f);
        float saturation = 1f - vertical * 0.62f;
        float value = 1f - vertical * 0.28f;
        return hsvToRgb(hue, saturation, value);
    }

    private static int hsvToRgb(float hue, float saturation, float value) {
        // hue % 1 wraps 1.0 back to 0, so the right edge matches the left edge in sector 0. Sector
        // 5 is handled by default; for example, hue 0.5 gives sector 3 and, at full saturation,
        // 0x00FFFF.
        float h = hue % 1f * 6f;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1f - saturation);
        float q = value * (1f - fraction * saturation);
        float t = value * (1f - (1f - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }
        return (clamp(Math.round(r * 255f), 0, 255) << 16)
                | (clamp(Math.round(g * 255f), 0, 255) << 8)
                | clamp(Math.round(b * 255f), 0, 255);
    }

    private void drawWrapped(GuiGraphics context, Font font, Component text, int x, int y, int width, int maxLines, int color) {
        // The region height is 12 pixels per line, at least 12; the help text's 2 lines give 24.
        labelRegions.draw(context, font, text, x, y, width, Math.max(12, maxLines * 12), color);
    }

    private static PickerLayout layout(int screenWidth, int screenHeight) {
        // Width is held between 420 and 620 and height between 330 and 360. On a 400-pixel-wide
        // screen the panel is 420 wide and x becomes -10.
        int width = Math.min(PANEL_WIDTH, Math.max(420, screenWidth - 48));
        int height = Math.min(PANEL_HEIGHT, Math.max(330, screenHeight - 48));
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        int paletteX = x + 18;
        int paletteY = y + 108;
        int paletteWidth = width - 36;
        // Because height is at least 330, height - 176 is at least 154, so the palette is always
        // 154 pixels tall.
        int paletteHeight = Math.min(PALETTE_HEIGHT, height - 176);
        int buttonY = y + height - 36;
        int cancelX = x + width - 18 - BUTTON_WIDTH;
        int applyX = cancelX - 10 - BUTTON_WIDTH;
        int resetX = applyX - 10 - BUTTON_WIDTH;
        return new PickerLayout(x, y, width, height, paletteX, paletteY, paletteWidth, paletteHeight, resetX, applyX, cancelX, buttonY);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the pixel at x + width counts as outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private record ParsedColor(int alpha, int red, int green, int blue, boolean includeAlpha) {}

    private record PickerLayout(int x,
                                int y,
                                int width,
                                int height,
                                int paletteX,
                                int paletteY,
                                int paletteWidth,
                                int paletteHeight,
                                int resetX,
                                int applyX,
                                int cancelX,
                                int buttonY) {}
}
