/*
 * Decides whether the redstone power state lets a spawner act: IGNORE always allows, POWERED needs
 * power, and UNPOWERED needs none.
 */
package net.pelrevel.dce.core.spawner;

import java.util.Locale;

public enum NpcSpawnerRedstoneGate {
    IGNORE("ignore"),
    POWERED("powered"),
    UNPOWERED("unpowered");

    private final String id;

    NpcSpawnerRedstoneGate(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean allows(boolean powered) {
        return switch (this) {
            case IGNORE -> true;
            case POWERED -> powered;
            case UNPOWERED -> !powered;
        };
    }

    /**
     * Matches ids after strip and lowercase, and null or unknown text falls back to IGNORE.
     */
    public static NpcSpawnerRedstoneGate parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (NpcSpawnerRedstoneGate gate : values()) {
            if (gate.id.equals(normalized)) return gate;
        }
        return IGNORE;
    }
}
