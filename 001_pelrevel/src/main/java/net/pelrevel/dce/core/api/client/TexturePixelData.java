/*
 * An immutable ARGB pixel grid of at most 128 by 128, stored row-major in a private copy of the
 * caller's array.
 */
package net.pelrevel.dce.core.api.client;

public final class TexturePixelData {
    private final int width;
    private final int height;
    private final int[] argb;

    public TexturePixelData(int width, int height, int[] pixelData) {
        // The size checks run first, so a null array with valid dimensions throws
        // NullPointerException.
        if (width < 1 || height < 1 || width > 128 || height > 128 || pixelData.length != width * height) {
            throw new IllegalArgumentException("pixel_snapshot");
        }
        this.width = width;
        this.height = height;
        this.argb = pixelData.clone();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int pixel(int x, int y) {
        // Coordinates outside the grid read as 0 instead of throwing. Pixel (2, 1) in a width-4
        // grid is at index 1 * 4 + 2 = 6.
        return x < 0 || y < 0 || x >= width || y >= height ? 0 : argb[y * width + x];
    }
}
