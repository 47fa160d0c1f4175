// Stand-in for Minecraft's NativeImage: an RGBA pixel array held on the heap, read from and written to PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    /** Pixels row by row, each packed as ABGR (red in the low byte), as getPixelRGBA returns them. */
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        return read(Format.RGBA, input);
    }

    public static NativeImage read(Format format, InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        // Pixels stay four-channel whatever format is asked for, while Minecraft decodes to that
        // format's channel count.
        NativeImage image = new NativeImage(format == null ? Format.RGBA : format, decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.pixels[y * image.width + x] = swapRedBlue(decoded.getRGB(x, y));
            }
        }
        return image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    /** ARGB to ABGR and back: swaps the red and blue bytes. */
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >>> 16) & 0xFF);
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        // Any format is accepted here, unlike Minecraft, which throws unless the image is RGBA.
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        pixels[y * width + x] = abgr;
    }

    /** Scales the given rectangle of this image onto the whole of target, nearest pixel. */
    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage target) {
        checkAllocated();
        target.checkAllocated();
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                int sx = x + tx * width / target.width;
                int sy = y + ty * height / target.height;
                target.pixels[ty * target.width + tx] = getPixelRGBA(sx, sy);
            }
        }
    }

    public void upload(int level, int x, int y, boolean mipmap) {
        // Nothing is sent to a GPU texture here, while Minecraft uploads the pixels.
        checkAllocated();
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return components;
        }
    }
}
