/*
 * Uploads a small ARGB pixel array as a client texture under a resource id, and frees it again by
 * that id.
 */
package net.pelrevel.dce.core.api.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class EditorTextureImages {
    private EditorTextureImages() {
    }

    public static void upload(
            ResourceLocation id,
            int width,
            int height,
            int[] argbPixels) {
        // Each side must be 1 to 128 pixels, and the array must hold exactly width times height
        // pixels in row-major order. A null array throws here, before any image is allocated.
        if (width < 1
                || width > 128
                || height < 1
                || height > 128
                || argbPixels.length != width * height) {
            throw new IllegalArgumentException("invalid editor texture size");
        }
        NativeImage image = new NativeImage(width, height, false);
        try {
            for (int index = 0; index < argbPixels.length; index++) {
                int argb = argbPixels[index];
                // Swaps the red and blue bytes and keeps alpha and green, giving the ABGR packing
                // setPixelRGBA takes: 0xFF112233 becomes 0xFF332211.
                int abgr = (argb & 0xFF00FF00)
                        | ((argb & 0xFF) << 16)
                        | ((argb >>> 16) & 0xFF);
                image.setPixelRGBA(index % width, index / width, abgr);
            }
            Minecraft.getInstance().getTextureManager().register(
                    id,
                    new DynamicTexture(image));
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
    }

    public static void release(ResourceLocation id) {
        Minecraft.getInstance().getTextureManager().release(id);
    }
}
