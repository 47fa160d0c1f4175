// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage held in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /**
     * Only checks for disposal; Minecraft then uploads the pixels to the GPU texture.
     */
    public void upload() {
        if (pixels == null) {
            throw new IllegalStateException("Trying to upload disposed texture " + getId());
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
