/*
 * Maps the four spawner activation modes to lowercase string ids and parses such ids back, with
 * ALWAYS as the fallback.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Locale;

public enum NpcSpawnerActivationMode {
    ALWAYS("always"),
    REDSTONE_ON("redstone_on"),
    REDSTONE_OFF("redstone_off"),
    REDSTONE_PULSE("redstone_pulse");

    private final String id;

    NpcSpawnerActivationMode(String id) { this.id = id; }

    public String id() { return id; }

    /**
     * Strips and lowercases with the root locale before matching, so " Redstone_On " gives
     * REDSTONE_ON; null, blank or unknown input gives ALWAYS.
     */
    public static NpcSpawnerActivationMode parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (NpcSpawnerActivationMode mode : values()) if (mode.id.equals(normalized)) return mode;
        return ALWAYS;
    }
}
