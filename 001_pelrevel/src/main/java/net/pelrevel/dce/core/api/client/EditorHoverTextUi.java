package net.pelrevel.dce.core.api.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.DrmUiTextColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws the editors' hover text: a small wrapped box beside the mouse, or below a control, kept
 * inside the viewport. Vanilla tooltips are not used because they ignore the editor's scaled
 * viewport and would leave it at high GUI scales.
 */
@Environment(EnvType.CLIENT)
public final class EditorHoverTextUi {
    /** Text wraps at this width, so long help reads as a paragraph instead of one long line. */
    private static final int MAX_TEXT_WIDTH = 220;
    private static final int PADDING = 5;
    private static final int LINE_HEIGHT = 10;
    private static final int FILL = 0xF0121820;
    private static final int BORDER = 0xFF5B6B80;
    private static final int TITLE_COLOR = 0xFFA7FF70;
    /** Hover text is drawn above everything else the screen has drawn this frame. */
    private static final float HOVER_Z = 500.0F;

    private EditorHoverTextUi() {
    }

    public static void draw(GuiGraphics graphics, Font font, String text, int mouseX, int mouseY,
            int viewportWidth, int viewportHeight) {
        draw(graphics, font, "", text, mouseX, mouseY, viewportWidth, viewportHeight);
    }

    /**
     * Draws a title line above the body, placed 12 px right of and below the mouse and moved to
     * the other side of the mouse when it would leave the viewport. Blank text draws nothing.
     */
    public static void draw(GuiGraphics graphics, Font font, String title, String body, int mouseX, int mouseY,
            int viewportWidth, int viewportHeight) {
        Box box = box(font, title, body);
        if (box == null) {
            return;
        }
        int x = mouseX + 12;
        int y = mouseY + 12;
        if (x + box.width > viewportWidth - 2) x = mouseX - 12 - box.width;
        if (y + box.height > viewportHeight - 2) y = mouseY - 12 - box.height;
        paint(graphics, font, box, clamp(x, viewportWidth - box.width), clamp(y, viewportHeight - box.height), false);
    }

    /**
     * Draws the text under the control at x, y, width, height (left-aligned with it), or above it
     * when there is no room below.
     */
    public static void drawBelow(GuiGraphics graphics, Font font, String text, int x, int y, int width, int height,
            int viewportWidth, int viewportHeight) {
        Box box = box(font, "", text);
        if (box == null) {
            return;
        }
        int top = y + height + 4;
        if (top + box.height > viewportHeight - 2) top = y - 4 - box.height;
        paint(graphics, font, box, clamp(x, viewportWidth - box.width), clamp(top, viewportHeight - box.height), false);
    }

    /**
     * The same box as {@link #draw(GuiGraphics, Font, String, String, int, int, int, int)}, with its
     * panel drawn by the UI skin when a textured style is chosen (the skin falls back to the flat
     * panel otherwise). Fits {@link EditorHoverTextController.Renderer}.
     */
    public static void drawWithOptionalDrm(GuiGraphics graphics, Font font, String title, String body, int mouseX,
            int mouseY, int viewportWidth, int viewportHeight) {
        Box box = box(font, title, body);
        if (box == null) {
            return;
        }
        int x = mouseX + 12;
        int y = mouseY + 12;
        if (x + box.width > viewportWidth - 2) x = mouseX - 12 - box.width;
        if (y + box.height > viewportHeight - 2) y = mouseY - 12 - box.height;
        paint(graphics, font, box, clamp(x, viewportWidth - box.width), clamp(y, viewportHeight - box.height), true);
    }

    private static int clamp(int value, int max) {
        return Math.max(2, Math.min(value, Math.max(2, max - 2)));
    }

    private static Box box(Font font, String title, String body) {
        String safeTitle = title == null ? "" : title.strip();
        String safeBody = body == null ? "" : body.strip();
        if (font == null || (safeTitle.isEmpty() && safeBody.isEmpty())) {
            return null;
        }
        List<FormattedCharSequence> titleLines = safeTitle.isEmpty() ? List.of()
                : font.split(Component.literal(safeTitle), MAX_TEXT_WIDTH);
        List<FormattedCharSequence> bodyLines = new ArrayList<>();
        // Line breaks in the text are kept; each paragraph wraps on its own.
        if (!safeBody.isEmpty()) {
            for (String paragraph : safeBody.split("\n", -1)) {
                bodyLines.addAll(paragraph.isEmpty() ? List.of(FormattedCharSequence.EMPTY)
                        : font.split(Component.literal(paragraph), MAX_TEXT_WIDTH));
            }
        }
        int textWidth = 0;
        for (FormattedCharSequence line : titleLines) textWidth = Math.max(textWidth, font.width(line));
        for (FormattedCharSequence line : bodyLines) textWidth = Math.max(textWidth, font.width(line));
        int gap = !titleLines.isEmpty() && !bodyLines.isEmpty() ? 3 : 0;
        int height = (titleLines.size() + bodyLines.size()) * LINE_HEIGHT + gap + PADDING * 2 - 1;
        return new Box(titleLines, bodyLines, textWidth + PADDING * 2, height, gap);
    }

    private static void paint(GuiGraphics graphics, Font font, Box box, int x, int y, boolean skinned) {
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(0.0F, 0.0F, HOVER_Z);
            if (skinned) {
                DrmUiSkinRenderer.drawClientFlyoutPanel(graphics, x, y, box.width, box.height, FILL, BORDER);
            } else {
                graphics.fill(x, y, x + box.width, y + box.height, FILL);
                graphics.renderOutline(x, y, box.width, box.height, BORDER);
            }
            int lineY = y + PADDING;
            for (FormattedCharSequence line : box.title) {
                graphics.drawString(font, line, x + PADDING, lineY, TITLE_COLOR, false);
                lineY += LINE_HEIGHT;
            }
            lineY += box.gap;
            for (FormattedCharSequence line : box.body) {
                graphics.drawString(font, line, x + PADDING, lineY, DrmUiTextColors.primary(), false);
                lineY += LINE_HEIGHT;
            }
        } finally {
            graphics.flush();
            graphics.pose().popPose();
        }
    }

    private record Box(List<FormattedCharSequence> title, List<FormattedCharSequence> body, int width, int height,
            int gap) {
    }
}
