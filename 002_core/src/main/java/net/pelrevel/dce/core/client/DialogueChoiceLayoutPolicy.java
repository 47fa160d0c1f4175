package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Decides which dialogue GUI elements draw their own image as a container background. A choice
 * element's image is the choice button image. With the textured style the choice area already
 * gets its panel from the sprite sheet and the buttons draw the skin, so stretching the button
 * image over the whole area would cover them; in the drawing style the image is the only
 * decoration the area has and is kept.
 */
@Environment(EnvType.CLIENT)
final class DialogueChoiceLayoutPolicy {
    private DialogueChoiceLayoutPolicy() {
    }

    static boolean shouldRenderContainerAsset(boolean texturedStyle, String elementType) {
        return !(texturedStyle && "choice".equals(elementType));
    }
}
