package net.pelrevel.dce.core.client;

/** DRM's player-selectable interface text colours. */
public final class DrmUiTextColors {

    private DrmUiTextColors() {
    }

    /** Normal interface text painted through DRM's custom renderer. */
    public static int primary() {
        // Alpha is always forced to 0xFF, overwriting any high bits of the setting.
        return 0xFF000000 | ClientUiStyleSettings.textColorRgb();
    }

    /** Secondary labels: each channel of the chosen colour scaled by 174/216, 183/221 and 197/232. */
    public static int secondary() {
        int rgb = ClientUiStyleSettings.textColorRgb();
        int red = scale((rgb >> 16) & 0xFF, 174, 216);
        int green = scale((rgb >> 8) & 0xFF, 183, 221);
        int blue = scale(rgb & 0xFF, 197, 232);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /** Whether DRM interface text is drawn with a shadow. */
    public static boolean shadowEnabled() {
        return ClientUiStyleSettings.textShadowEnabled();
    }

    private static int scale(int channel, int numerator, int denominator) {
        // Example: white gives 255*174/216 = 205.4 -> 205, 211.2 -> 211 and 216.5 -> 217, so
        // secondary() is 0xFFCDD3D9.
        return Math.max(0, Math.min(0xFF, Math.round(channel * numerator / (float) denominator)));
    }
}
