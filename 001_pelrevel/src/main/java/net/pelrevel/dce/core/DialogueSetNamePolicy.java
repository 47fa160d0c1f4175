package net.pelrevel.dce.core;

import java.util.Locale;

/**
 * How a dialogue set's name becomes the name it is stored under in dialogue_sets: the server
 * JSON path of a save, the set's local folder and the prefix of its node keys all come from here,
 * so a save result can be matched to its set by comparing folder names.
 */
public final class DialogueSetNamePolicy {
    private DialogueSetNamePolicy() {
    }

    /**
     * Trims, turns spaces into '_', keeps only [A-Za-z0-9_.-] and drops a trailing ".json", so
     * " My Set!.json" becomes "My_Set". Applying it twice gives the same result, which is what
     * lets a path that came back from the server be compared with a set name. The result may be
     * empty; callers reject that.
     */
    public static String folderName(String raw) {
        String value = raw == null ? "" : raw.trim();
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i) == ' ' ? '_' : value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                builder.append(c);
            }
        }
        String name = builder.toString();
        // Stripped after cleaning, and repeatedly, so no result still ends in ".json".
        while (name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            name = name.substring(0, name.length() - ".json".length());
        }
        return name;
    }
}
