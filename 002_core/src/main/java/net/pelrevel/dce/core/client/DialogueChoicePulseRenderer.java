package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the pulse highlight over a dialogue choice button: a wash of the pulse colour over the
 * button and a brighter frame along its edge. strength is where the pulse is now (0 to 1, from
 * {@link DialogueChoicePulsePlayback}); intensity is the author's ceiling in percent, so a
 * full-strength pulse at 60 % covers the button at 60 % of full opacity.
 */
@Environment(EnvType.CLIENT)
final class DialogueChoicePulseRenderer {
    private DialogueChoicePulseRenderer() {
    }

    static void draw(GuiGraphics graphics, int x, int y, int w, int h, int rgb, double strength, int intensity) {
        if (graphics == null || w <= 0 || h <= 0) {
            return;
        }
        double amount = Math.max(0.0D, Math.min(1.0D, strength)) * Math.max(0, Math.min(100, intensity)) / 100.0D;
        if (amount <= 0.0D) {
            return;
        }
        int color = rgb & 0xFFFFFF;
        // The wash stays at half the amount so the caption on top stays readable; the frame gets
        // the full amount.
        int washAlpha = (int) Math.round(amount * 0.5D * 255.0D);
        int frameAlpha = (int) Math.round(amount * 255.0D);
        graphics.fill(x, y, x + w, y + h, washAlpha << 24 | color);
        graphics.renderOutline(x, y, w, h, frameAlpha << 24 | color);
    }
}
