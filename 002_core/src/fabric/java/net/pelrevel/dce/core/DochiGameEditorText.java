/*
 * Builds text components from strings, treating null as empty, and adds colour, format and font
 * styling. It also turns translation keys into plain strings. translateIfKey strips leading and
 * trailing colour codes ('&' or '§' followed by a code character), checks whether the rest looks
 * like a key, translates it through translateOrFallback, and then puts the codes back around the
 * result. translate renders a translatable component to a string through componentString.
 */
package net.pelrevel.dce.core;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public final class DochiGameEditorText {
	private DochiGameEditorText() {}

	public static class_5250 literal(String text) {
		return class_2561.method_43470(text == null ? "" : text);
	}

	public static class_5250 translatable(String key) {
		return class_2561.method_43471(key == null ? "" : key);
	}

	public static class_5250 translatable(String key, Object... args) {
		return class_2561.method_43469(key == null ? "" : key, args);
	}

	public static String translate(String key) {
		return DochiGameEditorText.componentString(translatable(key));
	}

	/**
	 * Both inputs are trimmed. A blank key returns the fallback without any lookup. A translation
	 * that comes back blank or equal to the key itself is treated as missing, and the fallback is
	 * returned instead.
	 */
	public static String translateOrFallback(String key, String fallback) {
		String safeKey = key == null ? "" : key.trim();
		String safeFallback = fallback == null ? "" : fallback.trim();
		if (safeKey.isBlank()) {
			return safeFallback;
		}
		String translated = DochiGameEditorText.translate(safeKey);
		return translated == null || translated.isBlank() || translated.equals(safeKey) ? safeFallback : translated;
	}

	public static String translateIfKey(String value) {
		return DochiGameEditorText.translateIfKey(value, false);
	}

	/**
	 * For example, "&a&lquest.title&r" gives start 4 and end 15, so the key is "quest.title". If
	 * it translates to "Quest", the result is "&a&lQuest&r".
	 */
	public static String translateIfKey(String value, boolean forceTranslation) {
		String source = value == null ? "" : value.trim();
		if (source.isBlank()) {
			return "";
		}
		int start = 0;
		int end = source.length();
		while (DochiGameEditorText.formatCodeAt(source, start)) {
			start += 2;
		}
		// The condition end >= start + 2 stops trailing stripping from reaching codes already
		// consumed at the front. A string made only of codes ends with an empty key.
		while (end >= start + 2 && DochiGameEditorText.formatCodeAt(source, end - 2)) {
			end -= 2;
		}
		String key = source.substring(start, end);
		// With forceTranslation set, the key-shape check is skipped. Without it, a value that does
		// not look like a key is returned trimmed but otherwise unchanged.
		if (!forceTranslation && !DochiGameEditorText.looksLikeTranslationKey(key)) {
			return source;
		}
		// The key is also its own fallback, so an untranslated key comes back as the original
		// text.
		return source.substring(0, start) + DochiGameEditorText.translateOrFallback(key, key) + source.substring(end);
	}

	private static boolean formatCodeAt(String value, int index) {
		// Checks both bounds first, so a code character at the very end of the string, or an index
		// out of range, returns false instead of throwing. The code letter is compared
		// case-insensitively.
		return index >= 0 && index + 1 < value.length() && (value.charAt(index) == '&' || value.charAt(index) == '§') && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(value.charAt(index + 1))) >= 0;
	}

	public static boolean looksLikeTranslationKey(String value) {
		String clean = value == null ? "" : value.trim();
		while (DochiGameEditorText.formatCodeAt(clean, 0)) {
			clean = clean.substring(2);
		}
		while (clean.length() >= 2 && DochiGameEditorText.formatCodeAt(clean, clean.length() - 2)) {
			clean = clean.substring(0, clean.length() - 2);
		}
		// Here 46 is '.' and 32 is ' '. A key needs at least one dot and no spaces.
		if (clean.isBlank() || clean.indexOf(46) < 0 || clean.indexOf(32) >= 0) {
			return false;
		}
		// Rejects values made only of digits, dots, underscores and hyphens, such as "1.20". These
		// pass the dot test but are treated as numbers, not keys.
		if (clean.matches("[0-9._-]+")) {
			return false;
		}
		// Only lowercase letters, digits and _ . : - are allowed, so "npc.greeting" passes and
		// "Npc.Greeting" fails.
		return clean.matches("[a-z0-9_.:-]+");
	}

	public static class_5250 green(String text) {
		return DochiGameEditorText.literal(text).method_27692(class_124.field_1060);
	}

	public static class_5250 formatted(class_5250 component, class_124... formats) {
		// A null component becomes an empty literal. Null formats leave the component unchanged.
		class_5250 result = component == null ? DochiGameEditorText.literal("") : component;
		return formats == null ? result : result.method_27695(formats);
	}

	public static class_5250 color(class_5250 component, int rgb) {
		class_5250 result = component == null ? DochiGameEditorText.literal("") : component;
		// Masking with 16777215 keeps only the low 24 RGB bits, so 0xFF00FF00 becomes 0x00FF00.
		return result.method_27694(style -> style.method_36139(rgb & 16777215));
	}

	private static String componentString(Object text) {
		if (text == null) {
			return "";
		}
		if (text instanceof class_2561 component) {
			return component.getString();
		}
		return String.valueOf(text);
	}

	public static class_5250 font(class_5250 component, String font) {
		if (component == null) {
			return DochiGameEditorText.literal("");
		}
		if (font == null || font.isBlank()) {
			return component;
		}
		// If the font string does not parse into an id, the component is returned without a font.
		class_2960 id = class_2960.method_12829(font.trim());
		return id == null ? component : component.method_27694(style -> style.method_27704(id));
	}
}
