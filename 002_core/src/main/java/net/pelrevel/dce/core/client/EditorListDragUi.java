/*
 * Gives stateless helpers for dragging rows in a list editor; the caller keeps the press point and
 * grab offset. activated decides when pointer movement since the press is large enough to start a
 * drag. drawGhost paints a floating copy of the row that follows the pointer, and
 * drawInsertionMarker paints the drop line.
 */
package net.pelrevel.dce.core.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class EditorListDragUi {
    /**
     * Squared distance avoids a square root, so the threshold is 4 pixels. Example: moving 3 right
     * and 3 down gives 18 and starts a drag, while 2 and 2 gives 8 and does not.
     */
    static final double ACTIVATION_DISTANCE_SQUARED = 16.0;
    static final double GHOST_LAYER_Z = 700.0;

    private EditorListDragUi() {}

    static boolean activated(double pressedX, double pressedY, double mouseX, double mouseY) {
        double dx = mouseX - pressedX;
        double dy = mouseY - pressedY;
        return dx * dx + dy * dy >= ACTIVATION_DISTANCE_SQUARED;
    }

    /**
     * The grab offset keeps the ghost anchored where the user picked up the row. It is drawn on an
     * elevated GUI layer and clamped inside the editor bounds.
     */
    static void drawGhost(GuiGraphics graphics, double mouseX, double mouseY, double grabX, double grabY,
                          int width, int height, int editorWidth, int editorHeight,
                          Consumer<GhostRect> contentRenderer) {
        // Nothing is drawn, and the content renderer is not called, for a null graphics or an
        // empty size.
        if (graphics == null || width <= 0 || height <= 0) return;
        // Example: mouseX 100, grabX 30, width 80, editorWidth 150 gives 70, clamped to 68. A row
        // wider than the editor pins the ghost at x 2.
        int x = clamp((int) Math.round(mouseX - grabX), 2, Math.max(2, editorWidth - width - 2));
        int y = clamp((int) Math.round(mouseY - grabY), 2, Math.max(2, editorHeight - height - 2));
        GhostRect rect = new GhostRect(x, y, width, height);
        graphics.pose().pushPose();
        // The Z shift applies only inside the pushed pose, lifting the ghost above rows drawn at
        // lower depth.
        graphics.pose().translate(0, 0, GHOST_LAYER_Z);
        // The shadow is offset by 3 pixels and drawn first, so the card covers all of it except
        // the lower-right edge.
        graphics.fill(x + 3, y + 3, x + width + 3, y + height + 3, 0x66000000);
        // When the skin renderer returns false, a plain fill and outline are drawn instead.
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, true, true)) {
            graphics.fill(x, y, x + width, y + height, 0xF0233758);
            graphics.renderOutline(x, y, width, height, 0xFF9DC5FF);
        }
        // The content renderer gets the clamped rect and runs inside the raised pose, so its
        // output lines up with the card.
        if (contentRenderer != null) contentRenderer.accept(rect);
        graphics.pose().popPose();
    }

    static void drawInsertionMarker(GuiGraphics graphics, int x, int y, int width) {
        if (graphics == null || width <= 0) return;
        // A 2-pixel line centred on y, with 4-by-6 end caps at both ends.
        graphics.fill(x, y - 1, x + width, y + 1, 0xFFA7FF70);
        graphics.fill(x, y - 3, x + 4, y + 3, 0xFFA7FF70);
        graphics.fill(x + width - 4, y - 3, x + width, y + 3, 0xFFA7FF70);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Environment(EnvType.CLIENT)
    record GhostRect(int x, int y, int width, int height) {}
}
