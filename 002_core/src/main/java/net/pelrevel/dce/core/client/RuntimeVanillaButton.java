package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.class_1144;
import net.minecraft.class_4185;
import net.minecraft.class_8030;

/**
 * Button with its own click sound and bounds fixed at construction.
 */
@Environment(EnvType.CLIENT)
class RuntimeVanillaButton extends class_4185 {
    private final int vanillaX;
    private final int vanillaY;
    private final int vanillaWidth;
    private final int vanillaHeight;

    RuntimeVanillaButton(int x, int y, int width, int height, String label,
                         class_4185.class_4241 press) {
        super(
                x,
                y,
                width,
                height,
                DochiGameEditorText.literal(label == null ? "" : label),
                press,
                class_4185.field_40754
        );
        vanillaX = x;
        vanillaY = y;
        vanillaWidth = width;
        vanillaHeight = height;
    }

    /**
     * Plays the DrmUiSounds click in place of the inherited sound.
     */
    @Override
    public void method_25354(class_1144 soundManager) {
        DrmUiSounds.playButtonClick(soundManager);
    }

    void setRuntimeActive(boolean active) {
        field_22763 = active;
    }

    /**
     * Built from the final constructor values, so it ignores any later change to position or size.
     */
    @Override
    public class_8030 method_48202() {
        return new class_8030(vanillaX, vanillaY, vanillaWidth, vanillaHeight);
    }
}
