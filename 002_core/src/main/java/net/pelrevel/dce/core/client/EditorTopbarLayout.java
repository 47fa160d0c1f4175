/*
 * Fixed pixel positions for the editor top bar, with each icon slot 26 pixels after the previous
 * one. BACK_X is 16, FORWARD_X is 42 and so on to RESET_X at 198, and ACTION_X falls 10 pixels
 * past the reset button at 228.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
public final class EditorTopbarLayout {
    public static final int Y = 16;
    public static final int ICON_SIZE = 20;
    public static final int ICON_GAP = 6;

    public static final int BACK_X = 16;
    public static final int FORWARD_X = BACK_X + ICON_SIZE + ICON_GAP;
    public static final int EDITORS_X = FORWARD_X + ICON_SIZE + ICON_GAP;
    public static final int CREATE_NEW_X = EDITORS_X + ICON_SIZE + ICON_GAP;
    public static final int LOAD_X = CREATE_NEW_X + ICON_SIZE + ICON_GAP;
    public static final int SAVE_X = LOAD_X + ICON_SIZE + ICON_GAP;
    public static final int SAVE_AS_X = SAVE_X + ICON_SIZE + ICON_GAP;
    public static final int RESET_X = SAVE_AS_X + ICON_SIZE + ICON_GAP;
    public static final int RESET_WIDTH = 20;
    public static final int ACTION_X = RESET_X + RESET_WIDTH + 10;
    public static final int HELP_WIDTH = 20;
    public static final int DIVIDER_Y = 44;

    private EditorTopbarLayout() {
    }

    public static void drawDivider(GuiGraphics graphics, int editorWidth) {
        int x = BACK_X;
        // The divider is inset by BACK_X on both sides and is at least 1 pixel wide; for example,
        // an editorWidth of 400 gives 368.
        int width = Math.max(1, editorWidth - x * 2);
        DrmUiSkinRenderer.drawClientDivider(graphics, x, DIVIDER_Y, width, -12959926);
    }
}
