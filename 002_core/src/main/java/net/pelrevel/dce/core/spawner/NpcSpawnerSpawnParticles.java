/*
 * Sends server-side particles for spawners. pulse places one particle of the given type at the
 * block's horizontal centre, at a fixed height above its origin. emit bursts particles around a
 * newly spawned entity when its spawner settings allow it.
 */
package net.pelrevel.dce.core.spawner;

import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;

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
     * One particle with zero offset and zero speed, so it appears exactly at that point.
     */
    static void pulse(ServerLevel level, BlockPos pos, SimpleParticleType particle)
    {
        level.sendParticles(particle,
                pos.getX() + 0.5, pos.getY() + LENS_PULSE_HEIGHT,
                pos.getZ() + 0.5, 1, 0, 0, 0, 0);
    }

    /**
     * Does nothing unless the settings enable spawn particles. The burst is centred at half the
     * entity's height, and its spread grows with the entity's box down to fixed floors. A
     * 0.6-wide, 1.8-tall entity gets 0.35 horizontal spread, because 0.6×0.55 = 0.33 is below the
     * floor, and 0.63 vertical spread.
     */
    static void emit(ServerLevel level, Entity entity,
            NpcSpawnerSettings settings)
    {
        if (level == null || entity == null || settings == null
                || !settings.spawnParticles())
            return;
        double horizontalSpread = Math.max(0.35, entity.getBbWidth() * 0.55);
        double verticalSpread = Math.max(0.55, entity.getBbHeight() * 0.35);
        level.sendParticles(settings.spawnParticleType().particle(),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                entity.getZ(), PARTICLE_COUNT, horizontalSpread,
                verticalSpread, horizontalSpread, 0.03);
    }
}
