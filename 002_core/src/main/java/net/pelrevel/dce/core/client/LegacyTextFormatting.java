/*
 * Turns '&' formatting codes into section-sign codes: an '&' followed by one of the listed code
 * characters, matched case-insensitively, becomes '§', and the code character is kept. "&aHi"
 * becomes "§aHi", while "&zHi" and a trailing '&' stay unchanged. Null yields an empty string.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class LegacyTextFormatting {
	private static final String CODES = "0123456789abcdefklmnor";

	private LegacyTextFormatting() {
	}

	static String render(String text) {
		// Text with no '&' is returned as-is, without copying.
		if (text == null || text.isEmpty() || text.indexOf('&') < 0) return text == null ? "" : text;
		StringBuilder out = new StringBuilder(text.length());
		for (int index = 0; index < text.length(); index++) {
			char current = text.charAt(index);
			if (current == '&' && index + 1 < text.length() && CODES.indexOf(Character.toLowerCase(text.charAt(index + 1))) >= 0) {
				out.append('§');
			} else {
				out.append(current);
			}
		}
		return out.toString();
	}
}
