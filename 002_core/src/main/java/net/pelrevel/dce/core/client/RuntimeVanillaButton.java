/*
 * A vanilla button with a literal label (empty when null) that plays its click through DrmUiSounds
 * and lets its owner switch input on or off. It reports a fixed rectangle taken from its
 * constructor arguments.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;

@Environment(EnvType.CLIENT)
class RuntimeVanillaButton extends Button {
    /**
     * These bounds are captured at construction; getRectangle keeps reporting them even if the
     * widget is later moved or resized.
     */
    private final int vanillaX;
    private final int vanillaY;
    private final int vanillaWidth;
    private final int vanillaHeight;

    RuntimeVanillaButton(int x, int y, int width, int height, String label,
                         Button.OnPress press) {
        super(
                x,
                y,
                width,
                height,
                DochiGameEditorText.literal(label == null ? "" : label),
                press,
                Button.DEFAULT_NARRATION
        );
        vanillaX = x;
        vanillaY = y;
        vanillaWidth = width;
        vanillaHeight = height;
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        DrmUiSounds.playButtonClick(soundManager);
    }

    void setRuntimeActive(boolean active) {
        // Writes the inherited active flag, which the widget checks before it responds to clicks.
        this.active = active;
    }

    @Override
    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(vanillaX, vanillaY, vanillaWidth, vanillaHeight);
    }
}
