/*
 * Sends one burst of the configured spawn particle around an entity. It does nothing when any
 * argument is null or particles are off in the settings.
 */
package net.pelrevel.cobblenpc.spawner;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class CobbleSpawnerSpawnParticles {
    private static final int PARTICLE_COUNT = 32;

    private CobbleSpawnerSpawnParticles() {
    }

    static void emit(ServerLevel world, Entity entity, CobbleSpawnerSettings settings) {
        if (world == null || entity == null || settings == null || !settings.spawnParticles()) return;
        // Spread scales with the bounding box but has a floor. A 0.6-wide, 1.8-tall entity gives
        // 0.33 raised to 0.35 horizontally and 0.63 vertically.
        double spreadX = Math.max(0.35, entity.getBbWidth() * 0.55);
        double spreadY = Math.max(0.55, entity.getBbHeight() * 0.35);
        // Centered at the entity's mid-height, with 32 particles at speed 0.03.
        world.sendParticles(
                settings.spawnParticleType().particle(),
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.5,
                entity.getZ(),
                PARTICLE_COUNT,
                spreadX,
                spreadY,
                spreadX,
                0.03
        );
    }
}
