package net.pelrevel.dce.core.remnant;

import java.util.Locale;

/**
 * Small pieces of the remnant message editor's state handling that do not need the screen:
 * keeping list selections in range and turning file names into message ids and back.
 */
public final class RemnantMsgEditorController {
    private RemnantMsgEditorController() {
    }

    /** The index kept within 0..size-1; an empty list gives 0. */
    public static int clampIndex(int index, int size) {
        if (size <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(size - 1, index));
    }

    /**
     * A file name with the ".json" suffix, added when missing (the check ignores case).
     * Backslashes become slashes so subfolder names work the same on every platform. Blank input
     * stays blank, so callers can tell that no name was given.
     */
    public static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return "";
        }
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /** The name without a trailing ".json" (any case); null gives "". */
    public static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }
}
