/*
 * Maps a spawner's activation setting to lowercase text ids and decides from redstone power and
 * rising-edge state whether spawning may proceed.
 */
package net.pelrevel.cobblenpc.spawner;

import java.util.Locale;

public enum CobbleSpawnerActivationMode {
    ALWAYS("always"),
    REDSTONE_ON("redstone_on"),
    REDSTONE_OFF("redstone_off"),
    REDSTONE_PULSE("redstone_pulse");

    private final String id;

    CobbleSpawnerActivationMode(String id) { this.id = id; }

    public String id() { return id; }

    /**
     * Only REDSTONE_PULSE reads risingEdge, which the caller must work out.
     */
    public boolean allows(boolean powered, boolean risingEdge) {
        return switch (this) {
            case ALWAYS -> true;
            case REDSTONE_ON -> powered;
            case REDSTONE_OFF -> !powered;
            case REDSTONE_PULSE -> risingEdge;
        };
    }

    /**
     * Case and surrounding spaces are ignored, so " Redstone_ON " gives REDSTONE_ON; null or
     * unknown text gives ALWAYS.
     */
    public static CobbleSpawnerActivationMode parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (CobbleSpawnerActivationMode mode : values()) {
            if (mode.id.equals(normalized)) return mode;
        }
        return ALWAYS;
    }
}
