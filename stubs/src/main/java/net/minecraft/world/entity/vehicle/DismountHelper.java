// Stand-in for Minecraft's DismountHelper: finding a free spot to step off a vehicle.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DismountHelper {
    private DismountHelper() {
    }

    /**
     * The top of the collision shape at the position (relative to its y), or of the block below
     * when this one is empty; negative infinity when there is nothing to stand on.
     */
    public static double getBlockFloorHeight(Level level, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        if (!shape.isEmpty()) {
            return shape.bounds().maxY;
        }
        BlockPos below = pos.below();
        VoxelShape under = level.getBlockState(below).getCollisionShape(level, below);
        double height = under.isEmpty() ? Double.NEGATIVE_INFINITY : under.bounds().maxY;
        return height >= 1.0 ? height - 1.0 : Double.NEGATIVE_INFINITY;
    }

    public static boolean isBlockFloorValid(double height) {
        return !Double.isInfinite(height) && height < 1.0;
    }

    /** A standing spot at the position where the entity type fits, or null. */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean checkLiquid) {
        if (checkLiquid && !level.getFluidState(pos).isEmpty()) {
            return null;
        }
        double floor = getBlockFloorHeight(level, pos);
        if (!isBlockFloorValid(floor)) {
            return null;
        }
        Vec3 location = new Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        double halfWidth = type.getWidth() / 2.0;
        AABB box = new AABB(location.x - halfWidth, location.y, location.z - halfWidth,
                location.x + halfWidth, location.y + type.getHeight(), location.z + halfWidth);
        return level.getBlockCollisions(null, box.deflate(1.0E-6)).iterator().hasNext() ? null : location;
    }
}
