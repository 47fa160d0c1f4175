/*
 * Packs a 64x32 paint overlay into a sparse Base64 string and unpacks it. Each pixel has one bit
 * in a 256-byte mask, and each set bit is followed, in pixel order, by 3 RGB bytes. encode builds
 * this form, decode expands it to a full array, and validated re-encodes stored text, after read
 * checks that the mask and colour count agree.
 */
package net.pelrevel.cobblenpc;

import java.util.Arrays;
import java.util.Base64;

// 64x32 atlas. -1 preserves the original pixel.
public final class PokeBallPaint {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 32;
    public static final int PIXELS = WIDTH * HEIGHT;
    public static final int CLEAR = -1;
    private static final int MASK_BYTES = PIXELS / 8;
    /**
     * 256 mask bytes plus 3 bytes for each of the 2048 pixels gives 6400 bytes.
     */
    private static final int MAX_BYTES = MASK_BYTES + PIXELS * 3;
    /**
     * 8536 is the Base64 length of 6400 bytes: ceil(6400 / 3) * 4.
     */
    private static final int MAX_LENGTH = 8536;

    private PokeBallPaint() {}

    public static int[] decode(String encoded) {
        var pixels = new int[PIXELS];
        Arrays.fill(pixels, CLEAR);
        // An empty string means nothing is painted.
        if (encoded.isEmpty()) return pixels;
        var data = read(encoded);
        int offset = MASK_BYTES;
        for (var pixel = 0; pixel < PIXELS; pixel++)
            if ((data[pixel / 8] & 1 << (pixel % 8)) != 0) {
                pixels[pixel] = (data[offset] & 0xFF) << 16
                        | (data[offset + 1] & 0xFF) << 8
                        | (data[offset + 2] & 0xFF);
                offset += 3;
            }
        return pixels;
    }

    static String validated(String encoded) {
        // Decoding and re-encoding gives one canonical Base64 form. Invalid Base64 makes the JDK
        // decoder throw IllegalArgumentException.
        return encoded == null || encoded.isEmpty() ? "" : Base64.getEncoder().encodeToString(read(encoded));
    }

    public static String encode(int[] pixels) {
        if (pixels.length != PIXELS) throw new IllegalArgumentException("invalid atlas dimensions");
        int count = 0;
        for (int rgb : pixels)
            if (rgb != CLEAR) {
                if (rgb < 0 || rgb > 0xFFFFFF) throw new IllegalArgumentException("invalid paint color");
                count++;
            }
        // A fully clear atlas encodes as "", because read rejects a mask with no bits set.
        if (count == 0) return "";
        var data = new byte[MASK_BYTES + count * 3];
        int offset = MASK_BYTES;
        for (var pixel = 0; pixel < PIXELS; pixel++) {
            var rgb = pixels[pixel];
            if (rgb != CLEAR) {
                data[pixel / 8] |= (byte) (1 << (pixel % 8));
                // The byte casts keep the low 8 bits of each channel.
                data[offset++] = (byte) (rgb >> 16);
                data[offset++] = (byte) (rgb >> 8);
                data[offset++] = (byte) rgb;
            }
        }
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] read(String encoded) {
        if (encoded.length() > MAX_LENGTH) throw new IllegalArgumentException("paint exceeds atlas size");
        var data = Base64.getDecoder().decode(encoded);
        // There must be at least one colour byte after the mask, and no more than the full atlas.
        if (data.length <= MASK_BYTES || data.length > MAX_BYTES)
            throw new IllegalArgumentException("invalid paint mask");
        int count = 0;
        for (var i = 0; i < MASK_BYTES; i++) count += Integer.bitCount(data[i] & 0xFF);
        // Example: a mask with 2 bits set requires exactly 256 + 6 = 262 bytes.
        if (count == 0 || data.length != MASK_BYTES + count * 3)
            throw new IllegalArgumentException("paint mask and colors differ");
        return data;
    }
}
