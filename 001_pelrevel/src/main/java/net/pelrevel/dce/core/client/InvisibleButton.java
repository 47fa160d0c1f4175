/*
 * A Button that draws nothing, yet still takes presses and runs its OnPress. The press sound goes
 * through DrmUiSounds. Its reported bounds are fixed at construction.
 */
package net.pelrevel.dce.core.client;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

class InvisibleButton extends Button {
    /**
     * Copies of the constructor bounds. getRectangle reports these, so moving the widget later
     * does not change the rectangle it returns.
     */
    private final int invisibleX;
    private final int invisibleY;
    private final int invisibleWidth;
    private final int invisibleHeight;

    InvisibleButton(int x, int y, int width, int height, OnPress press) {
        // The message is an empty literal, and narration uses Button's default.
        super(x, y, width, height, DochiGameEditorText.literal(""), press, DEFAULT_NARRATION);

        this.invisibleX = x;
        this.invisibleY = y;
        this.invisibleWidth = width;
        this.invisibleHeight = height;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 렌더링하지 않음 (완전히 보이지 않음)
    }

    /**
     * Plays DrmUiSounds.playButtonClick instead of Button's default press sound.
     */
    public void playDownSound(SoundManager soundManager) {
        DrmUiSounds.playButtonClick(soundManager);
    }

    @Override
    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(invisibleX, invisibleY, invisibleWidth, invisibleHeight);
    }
}
