// Stand-in for Minecraft's I18n: client-side translation through the current Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    /** The translation of key with %s / %1$s arguments filled in; an unknown key gives the key itself. */
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
