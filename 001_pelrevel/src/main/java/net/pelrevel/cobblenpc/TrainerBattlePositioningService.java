/*
 * Moves a trainer NPC and its challenger into battle positions around the NPC's home point.
 * captureHome picks that home as an Anchor, from the CustomNPCs start position, the actor registry
 * home or the current position. align puts the NPC at the home, snapped onto the block surface for
 * actor NPCs. It teleports the player either to a fixed world offset from home or to the first
 * free spot in front of the home facing, then turns both to face each other. align returns true
 * without moving anything when positioning is off. It returns false when any target fails the
 * border or collision checks, or when the NPC is not a Mob.
 */
package net.pelrevel.cobblenpc;

import java.util.Optional;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import noppes.npcs.entity.EntityCustomNpc;

public final class TrainerBattlePositioningService {
    /**
     * Non-actor NPCs are placed half a block above home, since they are not snapped to the
     * surface.
     */
    private static final double TRAINER_HOME_Y_OFFSET = 0.5D;
    /**
     * Tried in order: straight ahead, then alternating sides at 30, 60 and 90 degrees.
     */
    private static final double[] ANGLE_OFFSETS = new double[]{0.0D, 30.0D, -30.0D, 60.0D, -60.0D, 90.0D, -90.0D};
    /**
     * For each angle, the heights tried are home level, one up, one down, then two up.
     */
    private static final double[] Y_OFFSETS = new double[]{0.0D, 1.0D, -1.0D, 2.0D};

    private TrainerBattlePositioningService() {
    }

    /**
     * Actor homes are block positions, so X and Z get +0.5 to use the block's centre. Any
     * non-finite coordinate falls back to the current position, and yaw and pitch always come from
     * the NPC's current rotation.
     */
    public static Anchor captureHome(LivingEntity npc) {
        double x = npc.getX();
        double y = npc.getY();
        double z = npc.getZ();
        if (CustomNpcIntegration.isLoaded() && npc instanceof EntityCustomNpc customNpc) {
            x = customNpc.getStartXPos();
            y = customNpc.getStartYPos();
            z = customNpc.getStartZPos();
        } else {
            Optional<BlockPos> home = NpcActorRegistry.extension(npc)
                    .flatMap(actor -> actor.access().home());
            if (home.isPresent()) {
                x = home.get().getX() + 0.5D;
                y = home.get().getY();
                z = home.get().getZ() + 0.5D;
            }
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            x = npc.getX();
            y = npc.getY();
            z = npc.getZ();
        }
        return new Anchor(new Vec3(x, y, z), npc.getYRot(), npc.getXRot());
    }

    public static boolean align(
            LivingEntity npc,
            ServerPlayer player,
            Anchor anchor,
            CobbleTrainerOptions.BattlePositioning positioning
    ) {
        if (positioning == null || !positioning.enabled()) {
            return true;
        }
        if (npc == null || player == null || anchor == null || !(npc.level() instanceof ServerLevel world) || player.level() != world || npc.isRemoved() || player.isRemoved()) {
            return false;
        }

        Vec3 home = anchor.position();
        if (!world.getWorldBorder().isWithinBounds(home)) {
            return false;
        }
        Vec3 trainerPosition = home.add(0.0D, TRAINER_HOME_Y_OFFSET, 0.0D);
        if (NpcActorRegistry.extension(npc).isPresent()) {
            trainerPosition = trainerPosition(world, npc, home);
        }
        Vec3 playerPosition;
        // With a world offset there is no fallback search. A target outside the border, a
        // collision, or overlap with the trainer's target box rejects the whole alignment.
        if (positioning.worldOffset()) {
            playerPosition = home.add(positioning.offsetX(), positioning.offsetY(), positioning.offsetZ());
            AABB target = player.getBoundingBox().move(
                    playerPosition.x - player.getX(),
                    playerPosition.y - player.getY(),
                    playerPosition.z - player.getZ()
            );
            AABB trainerTarget = npc.getBoundingBox().move(
                    trainerPosition.x - npc.getX(),
                    trainerPosition.y - npc.getY(),
                    trainerPosition.z - npc.getZ()
            );
            if (!world.getWorldBorder().isWithinBounds(target)
                    || !world.noCollision(player, target)
                    || target.intersects(trainerTarget)) {
                return false;
            }
        } else {
            playerPosition = findPlayerPosition(world, player, home, anchor.yaw(), positioning.playerDistance());
            if (playerPosition == null) {
                return false;
            }
        }

        // Non-Mob NPCs fail only here, after all positions were checked but before anything is
        // moved.
        if (!(npc instanceof Mob mob)) {
            return false;
        }
        mob.getNavigation().stop();
        if (npc.getVehicle() instanceof CobblebikeEntity) {
            npc.stopRiding();
        }
        mob.setTarget(null);
        npc.setLastHurtByMob(null);
        npc.setDeltaMovement(Vec3.ZERO);
        // Fall distance is reset so distance built up before the move does not carry over after
        // it.
        npc.fallDistance = 0.0F;
        npc.moveTo(trainerPosition, anchor.yaw(), anchor.pitch());

        float playerYaw = yawToward(playerPosition, home);
        player.stopRiding();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.teleportTo(world, playerPosition.x, playerPosition.y, playerPosition.z, playerYaw, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);

        // The trainer faces the player's new spot, replacing the anchor yaw just passed to moveTo.
        float trainerYaw = yawToward(home, playerPosition);
        npc.setYRot(trainerYaw);
        npc.setXRot(0.0F);
        npc.setYBodyRot(trainerYaw);
        npc.setYHeadRot(trainerYaw);
        mob.getLookControl().setLookAt(player, 360.0F, 360.0F);
        return true;
    }

    // Snaps the home position down (or up) to the highest block surface under the NPC's footprint.
    private static Vec3 trainerPosition(ServerLevel world, LivingEntity npc, Vec3 home) {
        AABB body = npc.getBoundingBox().move(
                home.x - npc.getX(),
                home.y - npc.getY(),
                home.z - npc.getZ()
        );
        // The probe is inset 0.001 on X and Z so blocks that only touch the footprint's edge do
        // not count. It reaches 1.25 below and 0.125 above home: home Y 64.0 probes 62.75 to
        // 64.125, and a full block with its top at 64 gives surface 64.
        AABB foot = new AABB(
                body.minX + 0.001D,
                home.y - 1.25D,
                body.minZ + 0.001D,
                body.maxX - 0.001D,
                home.y + 0.125D,
                body.maxZ - 0.001D
        );
        double surface = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : world.getBlockCollisions(npc, foot)) {
            for (AABB part : shape.toAabbs()) {
                if (part.maxY <= foot.maxY
                        && part.maxY >= foot.minY
                        && part.maxX > foot.minX
                        && part.minX < foot.maxX
                        && part.maxZ > foot.minZ
                        && part.minZ < foot.maxZ) {
                    surface = Math.max(surface, part.maxY);
                }
            }
        }
        // With no surface found, the raw home is used, without the 0.5 lift given to non-actor
        // NPCs.
        return Double.isFinite(surface) ? new Vec3(home.x, surface, home.z) : home;
    }

    // Tries spots in front of the home facing, widening the angle and height until one is free.
    private static Vec3 findPlayerPosition(ServerLevel world, ServerPlayer player, Vec3 home, float homeYaw, float distance) {
        for (double angleOffset : ANGLE_OFFSETS) {
            // Yaw 0 puts the spot at home Z plus distance with X unchanged; yaw 90 puts it at home
            // X minus distance.
            double radians = Math.toRadians(homeYaw + angleOffset);
            double x = home.x - Math.sin(radians) * distance;
            double z = home.z + Math.cos(radians) * distance;
            for (double yOffset : Y_OFFSETS) {
                double y = home.y + yOffset;
                AABB moved = player.getBoundingBox().move(x - player.getX(), y - player.getY(), z - player.getZ());
                if (world.getWorldBorder().isWithinBounds(moved) && world.noCollision(player, moved)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    private static float yawToward(Vec3 from, Vec3 target) {
        double dx = target.x - from.x;
        double dz = target.z - from.z;
        // atan2(-dx, dz) matches the game's yaw. A target straight toward +Z gives 0, and one
        // toward +X (dx=1, dz=0) gives -90.
        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    public record Anchor(Vec3 position, float yaw, float pitch) {
        /**
         * A null position becomes the origin, and a non-finite yaw or pitch becomes 0. A finite
         * pitch is clamped to the range -90 to 90.
         */
        public Anchor {
            position = position == null ? Vec3.ZERO : position;
            yaw = Float.isFinite(yaw) ? yaw : 0.0F;
            pitch = Float.isFinite(pitch) ? Mth.clamp(pitch, -90.0F, 90.0F) : 0.0F;
        }
    }
}
