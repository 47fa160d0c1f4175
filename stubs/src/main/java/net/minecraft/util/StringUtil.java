// Stand-in for Minecraft's StringUtil: chat text checks.
package net.minecraft.util;

/**
 * Removes the section sign, control characters and DEL, optionally keeping newlines.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String filterText(String text, boolean allowLineBreaks) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c) || (allowLineBreaks && c == '\n')) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
