/*
 * Decides whether a spawner may act from its redstone power state, with each mode keyed by a
 * lowercase text id.
 */
package net.pelrevel.cobblenpc.spawner;

import java.util.Locale;

public enum CobbleSpawnerRedstoneGate {
    IGNORE("ignore"),
    POWERED("powered"),
    UNPOWERED("unpowered");

    private final String id;

    CobbleSpawnerRedstoneGate(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * IGNORE passes whatever the power state; POWERED and UNPOWERED pass only when the power state
     * matches.
     */
    public boolean allows(boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case POWERED -> powered;
            case UNPOWERED -> !powered;
        };
    }

    /**
     * Input is stripped and lowercased first, so " Powered " yields POWERED; null, blank or
     * unknown text such as "on" falls back to IGNORE.
     */
    public static CobbleSpawnerRedstoneGate parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (CobbleSpawnerRedstoneGate gate : values()) {
            if (gate.id.equals(normalized)) {
                return gate;
            }
        }
        return IGNORE;
    }
}
