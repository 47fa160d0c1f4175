package net.pelrevel.dce.core.spawner;

import java.util.Locale;

/**
 * How a spawner decides when to spawn. Each mode carries its saved id and two flags: whether it
 * is driven by a nearby target and whether it keeps spawning on cooldown rather than in waves.
 */
public enum NpcSpawnerSpawnMode {
    CONTINUOUS("continuous", false, true),
    TARGET_NEARBY("target_nearby", true, true),
    TARGET_ENTER("target_enter", true, false),
    REDSTONE_PULSE("redstone_pulse", false, false);

    private final String id;
    private final boolean targetDriven;
    private final boolean continuous;

    NpcSpawnerSpawnMode(String id, boolean targetDriven, boolean continuous) {
        this.id = id;
        this.targetDriven = targetDriven;
        this.continuous = continuous;
    }

    public String id() {
        return id;
    }

    public boolean targetDriven() {
        return targetDriven;
    }

    public boolean continuous() {
        return continuous;
    }

    /**
     * Matching ignores case and surrounding whitespace; unknown, blank or null ids fall back to
     * CONTINUOUS, so stored data always loads.
     */
    public static NpcSpawnerSpawnMode parse(String value) {
        String normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        for (NpcSpawnerSpawnMode mode : values()) {
            if (mode.id.equals(normalized)) return mode;
        }
        return CONTINUOUS;
    }
}
