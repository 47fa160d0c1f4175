/*
 * Null-tolerant wrappers for building and styling chat components, plus a path that translates
 * strings only when they look like keys. translateIfKey peels leading and trailing & or § format
 * codes with formatCodeAt and tests the middle with looksLikeTranslationKey. It then resolves the
 * middle through translateOrFallback and translate and puts the codes back around the result.
 */
package net.pelrevel.dce.core;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Small chat-component helpers.
 */
public final class DochiGameEditorText {
    private DochiGameEditorText() {
    }

    public static MutableComponent literal(String text) {
        return Component.literal(text == null ? "" : text);
    }

    public static MutableComponent translatable(String key) {
        return Component.translatable(key == null ? "" : key);
    }

    public static MutableComponent translatable(String key, Object... args) {
        return Component.translatable(key == null ? "" : key, args);
    }

    /**
     * Resolves through Component.getString, which returns the key itself when the current language
     * has no entry for it.
     */
    public static String translate(String key) {
        return componentString(translatable(key));
    }

    public static String translateOrFallback(String key, String fallback) {
        String safeKey = key == null ? "" : key.trim();
        String safeFallback = fallback == null ? "" : fallback.trim();
        if (safeKey.isBlank()) {
            return safeFallback;
        }
        String translated = translate(safeKey);
        // Because a missing key comes back unchanged, equality with the key counts as missing:
        // with no entry, translateOrFallback("menu.x", "Menu") returns "Menu".
        return translated == null || translated.isBlank() || translated.equals(safeKey) ? safeFallback : translated;
    }

    /**
     * Example: "&agui.title&r" loses "&a" and "&r", leaving "gui.title", which has a dot, no space
     * and only allowed characters, so the result is true; "Gui.Title" fails on its uppercase
     * letters.
     */
    public static boolean looksLikeTranslationKey(String value) {
        String trimmed = value == null ? "" : value.trim();
        while (formatCodeAt(trimmed, 0)) {
            trimmed = trimmed.substring(2);
        }
        while (trimmed.length() >= 2 && formatCodeAt(trimmed, trimmed.length() - 2)) {
            trimmed = trimmed.substring(0, trimmed.length() - 2);
        }
        if (trimmed.isBlank() || trimmed.indexOf('.') < 0 || trimmed.indexOf(' ') >= 0) {
            return false;
        }
        // Rejects strings made only of digits, dots, underscores and dashes, such as "1.2.3", even
        // though they would pass the final pattern.
        if (trimmed.matches("[0-9._-]+")) {
            return false;
        }
        return trimmed.matches("[a-z0-9_.:-]+");
    }

    public static MutableComponent green(String text) {
        return literal(text).withStyle(ChatFormatting.GREEN);
    }

    public static MutableComponent formatted(MutableComponent component, ChatFormatting... formats) {
        MutableComponent result = component == null ? literal("") : component;
        return formats == null ? result : result.withStyle(formats);
    }

    public static MutableComponent append(MutableComponent component, Component suffix) {
        MutableComponent result = component == null ? literal("") : component;
        return suffix == null ? result : result.append(suffix);
    }

    public static MutableComponent color(MutableComponent component, int rgb) {
        MutableComponent result = component == null ? literal("") : component;
        // Masking keeps the low 24 bits, so 0xFF00FF00 is applied as 0x00FF00.
        return result.withStyle((UnaryOperator<Style>) style -> style.withColor(rgb & 0xFFFFFF));
    }

    public static MutableComponent font(MutableComponent component, String fontId) {
        if (component == null) {
            return literal("");
        }
        if (fontId == null || fontId.isBlank()) {
            return component;
        }
        // An ID that does not parse leaves the component unstyled instead of failing.
        ResourceLocation font = ResourceLocation.tryParse(fontId.trim());
        return font == null ? component : component.withStyle((UnaryOperator<Style>) style -> style.withFont(font));
    }

    /**
     * True when index starts a two-character code: & or § followed, in either case, by a color
     * digit 0-9 or a-f, a style letter k-o, or r.
     */
    private static boolean formatCodeAt(String value, int index) {
        return index >= 0
                && index + 1 < value.length()
                && (value.charAt(index) == '&' || value.charAt(index) == '\u00A7')
                && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(value.charAt(index + 1))) >= 0;
    }

    public static String translateIfKey(String value) {
        return translateIfKey(value, false);
    }

    public static String translateIfKey(String value, boolean explicitKey) {
        String source = value == null ? "" : value.trim();
        if (source.isBlank()) {
            return "";
        }
        int start = 0;
        int end = source.length();
        while (formatCodeAt(source, start)) {
            start += 2;
        }
        // The end >= start + 2 test stops the trailing scan from reusing codes the leading scan
        // took: for "&a&b", start reaches 4, end stays 4, the key is empty and the trimmed input
        // is returned.
        while (end >= start + 2 && formatCodeAt(source, end - 2)) {
            end -= 2;
        }
        String key = source.substring(start, end);
        if (!explicitKey && !looksLikeTranslationKey(key)) {
            return source;
        }
        // The key is passed as its own fallback, so an unknown key leaves the trimmed input
        // unchanged; "&lquest.name" with a "Dragon" entry gives "&lDragon".
        return source.substring(0, start) + translateOrFallback(key, key) + source.substring(end);
    }

    private static String componentString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Component component) {
            return component.getString();
        }
        return String.valueOf(value);
    }
}
