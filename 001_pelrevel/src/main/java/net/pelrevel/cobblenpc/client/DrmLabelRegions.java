/*
 * Draws text wrapped to the width through DrmLabelFlow and does nothing else. beginFrame is empty
 * and reservedHeight is not used. Each input method returns false, so events pass to the next
 * handler.
 */
package net.pelrevel.cobblenpc.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Label regions that draw wrapped text directly and consume no input. */
final class DrmLabelRegions {
    void beginFrame() {}

    void draw(
            GuiGraphics g,
            Font font,
            Component text,
            int x,
            int y,
            int width,
            int reservedHeight,
            int color
    ) {
        DrmLabelFlow.draw(g, font, text, x, y, Math.max(1, width), color);
    }

    void draw(GuiGraphics g, Font font, String text, int x, int y, int width, int height, int color) {
        // A null string is drawn as empty text.
        draw(g, font, Component.literal(text == null ? "" : text), x, y, width, height, color);
    }

    boolean click(double x, double y, int button) {
        return false;
    }

    boolean drag(double x, double y, int button) {
        return false;
    }

    boolean release(int button) {
        return false;
    }

    boolean wheel(double x, double y, double amount) {
        return false;
    }
}
