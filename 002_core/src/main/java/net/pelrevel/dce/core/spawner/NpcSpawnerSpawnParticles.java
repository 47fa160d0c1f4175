package net.pelrevel.dce.core.spawner;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2400;
import net.minecraft.class_3218;

/** Server-side particle effects for NPC spawners. */
public final class NpcSpawnerSpawnParticles
{
    public static final String PULSE_ID = "npc_spawner_pulse";

    public static final int PULSE_TICKS = 16;
    private static final int PARTICLE_COUNT = 32;
    // Height of the pulse particle above the block origin.
    private static final double LENS_PULSE_HEIGHT = 13.0 / 32.0;

    private NpcSpawnerSpawnParticles() {}

    /**
     * A single particle with zero spread and speed, centred on the block horizontally.
     */
    static void pulse(class_3218 level, class_2338 pos, class_2400 particle)
    {
        level.method_14199(particle,
                pos.method_10263() + 0.5, pos.method_10264() + LENS_PULSE_HEIGHT,
                pos.method_10260() + 0.5, 1, 0, 0, 0, 0);
    }

    static void emit(class_3218 level, class_1297 entity,
            NpcSpawnerSettings settings)
    {
        if (level == null || entity == null || settings == null
                || !settings.spawnParticles())
            return;
        // Spread scales with entity size but has a floor: width 0.6 gives 0.33, raised to 0.35.
        // Particles are centred at half the entity height.
        double horizontalSpread = Math.max(0.35, entity.method_17681() * 0.55);
        double verticalSpread = Math.max(0.55, entity.method_17682() * 0.35);
        level.method_14199(settings.spawnParticleType().particle(),
                entity.method_23317(), entity.method_23318() + entity.method_17682() * 0.5,
                entity.method_23321(), PARTICLE_COUNT, horizontalSpread,
                verticalSpread, horizontalSpread, 0.03);
    }
}
