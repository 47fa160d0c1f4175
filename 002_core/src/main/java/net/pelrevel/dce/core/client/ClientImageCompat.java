package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.io.InputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

@Environment(EnvType.CLIENT)
final class ClientImageCompat {
    private ClientImageCompat() {
    }

    static class_1011 read(InputStream input) throws IOException {
        return class_1011.method_4309(input);
    }

    /**
     * A null image reports 16, and every size is at least 1, so callers can divide by these
     * values.
     */
    static int width(class_1011 image) { return image == null ? 16 : Math.max(1, image.method_4307()); }

    static int height(class_1011 image) { return image == null ? 16 : Math.max(1, image.method_4323()); }

    static class_1011 dynamicPixels(class_1043 texture) { return texture == null ? null : texture.method_4525(); }

    static void upload(class_1043 texture) { if (texture != null) texture.method_4524(); }

    static void copySubRect(class_1011 source, int x, int y, int width, int height, class_1011 target) {
        source.method_4300(x, y, width, height, target);
    }

    /**
     * LinkageError is caught as well, so a mismatched runtime reports the resource as absent
     * instead of crashing.
     */
    static boolean hasResource(class_2960 location) {
        if (location == null) return false;
        try {
            class_310 minecraft = class_310.method_1551();
            return minecraft != null && minecraft.method_1478().method_14486(location).isPresent();
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads only the first 24 bytes to get a PNG's size without decoding it. Returns null for a
     * missing resource, a non-PNG or truncated header, non-positive sizes, or any I/O or linkage
     * error.
     */
    static int[] pngDimensions(class_2960 location) {
        if (location == null) return null;
        try {
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null) return null;
            class_3298 resource = minecraft.method_1478().method_14486(location).orElse(null);
            if (resource == null) return null;
            try (InputStream input = resource.method_14482()) {
                // PNG signature followed by the IHDR chunk, whose width and height sit at offsets 16 and 20.
                byte[] header = input.readNBytes(24);
                // Only the first four signature bytes are checked.
                if (header.length < 24
                        || (header[0] & 0xff) != 0x89
                        || header[1] != 'P' || header[2] != 'N' || header[3] != 'G') return null;
                int width = readInt(header, 16);
                int height = readInt(header, 20);
                return width > 0 && height > 0 ? new int[] {width, height} : null;
            }
        } catch (IOException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads a big-endian int, which is how PNG stores integers. A value with the top bit set comes
     * out negative and fails the positivity check.
     */
    private static int readInt(byte[] value, int offset) {
        return ((value[offset] & 0xff) << 24)
                | ((value[offset + 1] & 0xff) << 16)
                | ((value[offset + 2] & 0xff) << 8)
                | (value[offset + 3] & 0xff);
    }
}
