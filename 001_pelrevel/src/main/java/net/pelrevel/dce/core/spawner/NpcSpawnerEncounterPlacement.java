package net.pelrevel.dce.core.spawner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Finds where an encounter's actor appears. A wild Pokemon jumps out of the grass a few blocks
 * from the player, inside the encounter area; a hidden trainer steps up a few blocks away. Both
 * face the player, and a spot counts only when the entity stands on solid ground, fits without
 * collision, and lies inside the build height and the world border.
 */
public final class NpcSpawnerEncounterPlacement {
    private static final int ATTEMPTS = 16;
    private static final int MIN_DISTANCE = 2;
    private static final int MAX_DISTANCE = 5;
    /** A spot may sit this many blocks above or below the player, for sloped ground. */
    private static final int VERTICAL_SEARCH = 2;

    private NpcSpawnerEncounterPlacement() {
    }

    /** Moves the entity to a free spot inside the area near the player; false when none fits. */
    public static boolean placeWild(ServerLevel level, ServerPlayer player, Entity entity, AABB area) {
        return place(level, player, entity, area);
    }

    /** Moves the trainer to a free spot near the player; false when none fits. */
    public static boolean placeTrainer(ServerLevel level, ServerPlayer player, Entity entity) {
        return place(level, player, entity, null);
    }

    /** Grass flying up where a wild Pokemon came out, seen by every player nearby. */
    public static void grassBurst(ServerLevel level, BlockPos pos) {
        BlockState at = level.getBlockState(pos);
        BlockState grass = isGrass(at) ? at : Blocks.SHORT_GRASS.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grass),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 24, 0.5, 0.4, 0.5, 0.1);
    }

    static boolean isGrass(BlockState state) {
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN);
    }

    private static boolean place(ServerLevel level, ServerPlayer player, Entity entity, AABB area) {
        RandomSource random = level.getRandom();
        BlockPos center = player.blockPosition();
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int distance = MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * distance);
            // Nearest heights first, so flat ground keeps the actor level with the player.
            for (int dy = 0; dy <= VERTICAL_SEARCH * 2; dy++) {
                int offset = (dy + 1) / 2 * (dy % 2 == 0 ? -1 : 1);
                BlockPos feet = new BlockPos(x, center.getY() + offset, z);
                if (area != null && !area.contains(feet.getX() + 0.5, feet.getY() + 0.5, feet.getZ() + 0.5)) continue;
                if (tryAt(level, player, entity, feet)) return true;
            }
        }
        return false;
    }

    private static boolean tryAt(ServerLevel level, ServerPlayer player, Entity entity, BlockPos feet) {
        BlockPos below = feet.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return false;
        double x = feet.getX() + 0.5;
        double z = feet.getZ() + 0.5;
        // Yaw turning the actor toward the player: Minecraft measures yaw from south, clockwise.
        float yaw = (float) (Mth.atan2(player.getZ() - z, player.getX() - x) * (180.0 / Math.PI)) - 90.0F;
        entity.moveTo(x, feet.getY(), z, yaw, 0.0F);
        entity.setYHeadRot(yaw);
        return level.isInWorldBounds(feet)
                && level.getWorldBorder().isWithinBounds(entity.getBoundingBox())
                && level.noCollision(entity);
    }
}
