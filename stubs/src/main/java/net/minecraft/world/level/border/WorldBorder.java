// Stand-in for Minecraft's WorldBorder: a square border around a centre, by its side length.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;

    /**
     * The centre stays at 0, 0 because this stub has no setCenter. Minecraft's border can be
     * moved.
     */
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -MAX_SIZE / 2.0);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, MAX_SIZE / 2.0);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -MAX_SIZE / 2.0);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, MAX_SIZE / 2.0);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(net.minecraft.world.phys.Vec3 pos) {
        return isWithinBounds(pos.x, pos.z);
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }
}
