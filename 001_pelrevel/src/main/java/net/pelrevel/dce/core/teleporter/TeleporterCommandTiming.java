/*
 * Names six points in a teleport sequence, in the listed order, at which a command can run. Each
 * carries a lowercase id used for storage and for its translation key. next cycles through them in
 * declaration order, and fromId parses ids with a fallback.
 */
package net.pelrevel.dce.core.teleporter;

import java.util.Locale;

public enum TeleporterCommandTiming {
    BEFORE_FADE_OUT("before_fade_out"),
    DURING_FADE_OUT("during_fade_out"),
    BEFORE_TELEPORT("before_teleport"),
    AFTER_TELEPORT("after_teleport"),
    DURING_FADE_IN("during_fade_in"),
    AFTER_FADE_IN("after_fade_in");

    private final String id;

    TeleporterCommandTiming(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "dochi.teleporter_editor.command.timing." + id;
    }

    public TeleporterCommandTiming next() {
        TeleporterCommandTiming[] values = values();
        // Wraps from AFTER_FADE_IN back to BEFORE_FADE_OUT.
        return values[(ordinal() + 1) % values.length];
    }

    public static TeleporterCommandTiming fromId(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (TeleporterCommandTiming timing : values()) {
            if (timing.id.equals(clean)) return timing;
        }
        // Null, blank or unknown ids fall back to AFTER_TELEPORT.
        return AFTER_TELEPORT;
    }
}
