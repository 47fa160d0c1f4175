// Stand-in for Minecraft's SpriteContents: the name and size of a sprite's image.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** The frame indexes of the sprite's animation; a still sprite has frame 0 only. */
    public java.util.stream.IntStream getUniqueFrames() {
        return java.util.stream.IntStream.of(0);
    }

    /** No pixels are loaded for atlas sprites here, so no pixel counts as transparent. */
    public boolean isTransparent(int frame, int x, int y) {
        return false;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
