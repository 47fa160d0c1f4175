package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the caption of a dialogue choice button. The caption is wrapped and scaled exactly as
 * {@link DialogueChoiceFlowLayout#label} measured it for the layout, so the lines drawn are the
 * lines the button was sized for. The block of lines is centred vertically; each line is placed
 * by the button style's alignment ("left", "center" or "right") inside the caption inset.
 */
@Environment(EnvType.CLIENT)
final class DialogueChoiceTextRenderer {
    private DialogueChoiceTextRenderer() {
    }

    static void draw(GuiGraphics graphics, Font font, String label, int x, int y, int w, int h,
                     int textSize, String align, int color) {
        if (graphics == null || font == null) {
            return;
        }
        DialogueChoiceFlowLayout.Label caption = DialogueChoiceFlowLayout.label(label, w, h, textSize, font::width);
        TextBoxAlignment alignment = TextBoxAlignment.from(align, TextBoxAlignment.CENTER);
        float scale = caption.scale();
        int inset = DialogueChoiceFlowLayout.LABEL_HORIZONTAL_INSET / 2;
        int innerWidth = Math.max(1, w - DialogueChoiceFlowLayout.LABEL_HORIZONTAL_INSET);
        float lineAdvance = (DialogueChoiceFlowLayout.FONT_LINE_HEIGHT + DialogueChoiceFlowLayout.LABEL_LINE_GAP) * scale;
        float top = y + (h - caption.height()) / 2.0F;
        List<String> lines = caption.lines();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineWidth = Math.round(font.width(line) * scale);
            int lineX = alignment.x(x + inset, innerWidth, lineWidth);
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(lineX, top + i * lineAdvance, 0.0F);
                graphics.pose().scale(scale, scale, 1.0F);
                graphics.drawString(font, line, 0, 0, color, false);
            } finally {
                graphics.pose().popPose();
            }
        }
    }
}
