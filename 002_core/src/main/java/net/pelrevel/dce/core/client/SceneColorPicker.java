/*
 * Shows a centred 420×330 colour chooser holding one RGB value, read from a hex code with white as
 * the fallback. render draws a palette grid, a swatch, three channel sliders and four buttons at
 * fixed offsets that click tests again. click returns 1 for apply, 2 for cancel and 0 otherwise,
 * and chooses what a following drag edits. hex gives the result.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class SceneColorPicker {
    private int rgb;
    /**
     * -1 means no drag, 0 to 2 edit red, green or blue, and 3 picks from the palette.
     */
    private int drag = -1;

    SceneColorPicker(String code) {
        Integer parsed = HexColorCode.parseRgb(code);
        rgb = parsed == null ? 0xffffff : parsed;
    }

    String hex() {
        return HexColorCode.formatRgb(rgb);
    }

    private int x(int width) {
        // Centres the panel; the offset goes negative on screens narrower than the panel.
        return (width - 420) / 2;
    }

    private int y(int height) {
        return (height - 330) / 2;
    }

    void render(GuiGraphics g, Font font, int width, int height) {
        int left = x(width);
        int top = y(height);
        EditorFlyoutUi.drawPanel(g, left, top, 420, 330);
        g.drawString(font, Component.translatable("dochi.scene.color.choose"), left + 16, top + 14, 0xffa7ff70, false);
        // The 388×112 palette is filled in 2×2 cells.
        for (int yy = 0; yy < 112; yy += 2)
            for (int xx = 0; xx < 388; xx += 2)
                g.fill(left + 16 + xx, top + 70 + yy, left + 18 + xx, top + 72 + yy,
                        0xff000000 | EditorRgbPalette.colorAt(xx, yy, 388, 112));
        g.fill(left + 16, top + 38, left + 74, top + 60, 0xff000000 | rgb);
        g.drawString(font, hex(), left + 84, top + 45, 0xffffffff, false);
        for (int channel = 0; channel < 3; channel++) {
            // Channel 0 shifts by 16 for red, 1 by 8 for green and 2 by 0 for blue.
            int value = rgb >> (16 - channel * 8) & 0xff;
            int sliderY = top + 195 + channel * 26;
            g.drawString(font, "RGB".substring(channel, channel + 1) + " " + value, left + 16, sliderY + 4,
                    0xffffffff, false);
            for (int xx = 0; xx < 300; xx++) {
                int shade = xx * 255 / 299;
                g.fill(left + 100 + xx, sliderY, left + 101 + xx, sliderY + 16,
                        0xff000000 | shade << (16 - channel * 8));
            }
            // The 5 px marker is offset 2 px to centre it; a value of 255 puts it at left + 397.
            g.renderOutline(left + 98 + value * 299 / 255, sliderY - 2, 5, 20, 0xffffffff);
        }
        button(g, font, left + 16, top + 286, 64, "dochi.scene.color.black");
        button(g, font, left + 86, top + 286, 64, "dochi.scene.color.white");
        button(g, font, left + 234, top + 286, 80, "dochi.scene.apply_fields");
        button(g, font, left + 320, top + 286, 84, "dochi.scene.cancel");
    }

    private void button(GuiGraphics g, Font font, int x, int y, int width, String key) {
        // A plain fill stands in when the skin renderer does not draw.
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, width, 20, true, false))
            g.fill(x, y, x + width, y + 20, 0xff385975);
        g.drawCenteredString(font, Component.translatable(key), x + width / 2, y + 6, 0xffffffff);
    }

    int click(double mouseX, double mouseY, int width, int height) {
        double x = mouseX - x(width), y = mouseY - y(height);
        // The drag mode is reset so that only this press can start a new drag.
        drag = -1;
        if (y >= 286 && y < 306) {
            if (x >= 234 && x < 314) return 1;
            if (x >= 320 && x < 404) return 2;
            // The Black and White buttons set the colour but still return 0.
            if (x >= 16 && x < 80) rgb = 0x000000;
            if (x >= 86 && x < 150) rgb = 0xffffff;
        }
        if (x >= 16 && x < 404 && y >= 70 && y < 182) drag = 3;
        for (int channel = 0; channel < 3; channel++)
            if (x >= 100 && x < 400 && y >= 195 + channel * 26 && y < 211 + channel * 26) drag = channel;
        // The press itself picks a value right away.
        drag(mouseX, mouseY, width, height);
        return 0;
    }

    void drag(double mouseX, double mouseY, int width, int height) {
        if (drag == 3) {
            rgb = EditorRgbPalette.colorAt((int) (mouseX - x(width) - 16),
                    (int) (mouseY - y(height) - 70), 388, 112);
        } else if (drag >= 0) {
            double local = mouseX - x(width) - 100;
            int channel = 16 - drag * 8;
            // Clamped to [0, 1] before scaling; local 149.5 gives 0.5 × 255 = 127.5, which rounds
            // to 128.
            int value = (int) Math.round(Math.max(0, Math.min(1, local / 299)) * 255);
            // Only the edited channel's byte is replaced.
            rgb = rgb & ~(0xff << channel) | value << channel;
        }
    }
}
