/*
 * Uploads a small ARGB pixel array as a texture registered under an id, and releases that id
 * later.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class EditorTextureImages {
    private EditorTextureImages() {
    }

    /**
     * Both sides must be 1..128 and the array must hold exactly width × height values; a 16 × 16
     * image needs 256 ints. Pixels are read row by row, with the index split into column index %
     * width and row index / width.
     */
    public static void upload(class_2960 textureId, int width, int height, int[] argb) {
        if (width < 1 || width > 128 || height < 1 || height > 128 || argb.length != width * height) {
            throw new IllegalArgumentException("invalid editor texture size");
        }
        class_1011 image = new class_1011(width, height, false);
        try {
            for (int index = 0; index < argb.length; index++) {
                int value = argb[index];
                // Swap red and blue: ARGB input to the image's ABGR layout.
                image.method_4305(index % width, index / width, (value & ~0x00FF00FF) | ((value & 0x000000FF) << 16) | ((value >>> 16) & 0x000000FF));
            }
            class_310.method_1551().method_1531().method_4616(textureId, new class_1043(image));
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
    }

    /**
     * Releases whatever is registered under textureId, pairing with upload.
     */
    public static void release(class_2960 textureId) {
        class_310.method_1551().method_1531().method_4615(textureId);
    }
}
