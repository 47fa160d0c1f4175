package net.pelrevel.cobblenpc;

/**
 * Squared distance from a point to an axis-aligned box, zero inside it. The client guide uses it to
 * skip far scheduler areas without building a Bounds record, with the same per-axis gap rule the
 * server guide applies when it picks nearby areas.
 */
public final class BattleSchedulerAreaGuideDistance {
    private BattleSchedulerAreaGuideDistance() {
    }

    /**
     * Per axis the gap is how far the point lies outside the box, or 0 inside it. For a box
     * spanning 0..10 on every axis, the point (15, 5, 5) gives 25.
     */
    public static double squared(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double x, double y, double z) {
        double dx = Math.max(minX - x, Math.max(0.0D, x - maxX));
        double dy = Math.max(minY - y, Math.max(0.0D, y - maxY));
        double dz = Math.max(minZ - z, Math.max(0.0D, z - maxZ));
        return dx * dx + dy * dy + dz * dz;
    }
}
