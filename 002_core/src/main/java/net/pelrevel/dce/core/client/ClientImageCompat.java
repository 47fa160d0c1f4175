/*
 * Wraps image, texture and resource calls in small static helpers that return defaults instead of
 * failing in several cases. Sizes fall back to 16 for a null image and to at least 1 otherwise,
 * and null textures are skipped. Resource lookups answer false or null on any IOException,
 * LinkageError or RuntimeException. pngDimensions reads only the first 24 bytes of a resource, so
 * it learns a PNG's size without decoding the image.
 */
package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.io.InputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;

@Environment(EnvType.CLIENT)
final class ClientImageCompat {
    private ClientImageCompat() {
    }

    static NativeImage read(InputStream input) throws IOException {
        return NativeImage.read(input);
    }

    /**
     * A null image reports 16, and a zero-width image reports 1, so callers can divide by the
     * result.
     */
    static int width(NativeImage image) { return image == null ? 16 : Math.max(1, image.getWidth()); }

    static int height(NativeImage image) { return image == null ? 16 : Math.max(1, image.getHeight()); }

    static NativeImage dynamicPixels(DynamicTexture texture) { return texture == null ? null : texture.getPixels(); }

    static void upload(DynamicTexture texture) { if (texture != null) texture.upload(); }

    /**
     * No null checks here, so both images must be non-null.
     */
    static void copySubRect(NativeImage source, int x, int y, int width, int height, NativeImage target) {
        source.resizeSubRectTo(x, y, width, height, target);
    }

    /**
     * Catches LinkageError as well as runtime errors, so a missing or changed API method answers
     * false instead of crashing.
     */
    static boolean hasResource(ResourceLocation location) {
        if (location == null) return false;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft != null && minecraft.getResourceManager().getResource(location).isPresent();
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    static int[] pngDimensions(ResourceLocation location) {
        if (location == null) return null;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) return null;
            Resource resource = minecraft.getResourceManager().getResource(location).orElse(null);
            if (resource == null) return null;
            try (InputStream input = resource.open()) {
                // PNG signature followed by the IHDR chunk, whose width and height sit at offsets 16 and 20.
                byte[] header = input.readNBytes(24);
                // Only the first four signature bytes are checked. A stream shorter than 24 bytes,
                // or one that fails those bytes, returns null.
                if (header.length < 24
                        || (header[0] & 0xff) != 0x89
                        || header[1] != 'P' || header[2] != 'N' || header[3] != 'G') return null;
                int width = readInt(header, 16);
                int height = readInt(header, 20);
                // A size field above 2,147,483,647 reads as negative here, and it is rejected
                // along with zero.
                return width > 0 && height > 0 ? new int[] {width, height} : null;
            }
        } catch (IOException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads four bytes big-endian, so 00 00 01 00 gives 256.
     */
    private static int readInt(byte[] value, int offset) {
        return ((value[offset] & 0xff) << 24)
                | ((value[offset + 1] & 0xff) << 16)
                | ((value[offset + 2] & 0xff) << 8)
                | (value[offset + 3] & 0xff);
    }
}
