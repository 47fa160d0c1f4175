/*
 * Builds opaque ARGB text colors from the configured text RGB: primary uses it unchanged, and
 * secondary scales each channel down by a fixed ratio for that channel.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Shared Minecraft-style text tones derived from the opaque `textColor` palette entry. */
@Environment(EnvType.CLIENT)
public final class DrmUiTextColors {
	private DrmUiTextColors() {
	}

	public static int primary() {
		// Any alpha in the setting is dropped and forced to 0xFF.
		return 0xff000000 | (ClientUiStyleSettings.textColorRgb() & 0x00ffffff);
	}

	public static int secondary() {
		int rgb = ClientUiStyleSettings.textColorRgb() & 0x00ffffff;
		// Worked example, white text: red 255*174/216 ≈ 205, green 255*183/221 ≈ 211, blue
		// 255*197/232 ≈ 217.
		int red = scale((rgb >> 16) & 0xff, 0xAE, 0xD8);
		int green = scale((rgb >> 8) & 0xff, 0xB7, 0xDD);
		int blue = scale(rgb & 0xff, 0xC5, 0xE8);
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	public static boolean shadowEnabled() {
		return ClientUiStyleSettings.textShadowEnabled();
	}

	private static int scale(int channel, int numerator, int denominator) {
		// The float division keeps the ratio from truncating to zero; every ratio is below 1, so
		// the clamp only guards the 0..255 range.
		return Math.max(0, Math.min(255, Math.round(channel * numerator / (float) denominator)));
	}
}
