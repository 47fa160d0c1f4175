/*
 * Stateless math for an NPC's turning, its arrival at a work spot and its treatment arm sway. All
 * angles are in degrees and are wrapped into the range -180 to 180.
 */
package net.pelrevel.cobblenpc.nursejoy;

import net.minecraft.util.Mth;

public final class NurseJoyMotion {
    public static final float ARM_CYCLE_TICKS = 48.0F;
    /**
     * A squared value of 0.25 means within 0.5 blocks.
     */
    static final double WORK_ARRIVAL_DISTANCE_SQUARED = 0.25D;

    private NurseJoyMotion() {
    }

    /**
     * Turns by at most maximumStep along the shorter way. For example, current 170 and target -170
     * give a delta of 20, so a step of 5 returns 175. A negative step is treated as 0.
     */
    public static float approachDegrees(float current, float target, float maximumStep) {
        float step = Math.max(0.0F, maximumStep);
        float delta = Mth.wrapDegrees(target - current);
        return Mth.wrapDegrees(current + Mth.clamp(delta, -step, step));
    }

    public static float yawToward(double fromX, double fromZ, double targetX, double targetZ) {
        double dx = targetX - fromX;
        double dz = targetZ - fromZ;
        // Follows Minecraft's yaw, where 0 faces +Z. For example, a target due east (dx 1, dz 0)
        // gives -90.
        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    public static float pitchToward(double fromEyeY, double horizontalDistance, double targetY) {
        // The minimum keeps the angle defined straight up or down. A target above the eye gives a
        // negative pitch.
        double safeHorizontal = Math.max(0.0001D, horizontalDistance);
        return Mth.wrapDegrees((float) -Math.toDegrees(Math.atan2(targetY - fromEyeY, safeHorizontal)));
    }

    public static boolean closeDegrees(float current, float target, float tolerance) {
        return Math.abs(Mth.wrapDegrees(target - current)) <= Math.max(0.0F, tolerance);
    }

    public static boolean hasReachedWorkPosition(double squaredDistance) {
        // NaN, infinite or negative distances never count as arrived.
        return Double.isFinite(squaredDistance)
                && squaredDistance >= 0.0D
                && squaredDistance <= WORK_ARRIVAL_DISTANCE_SQUARED;
    }

    public static ArmPose treatmentArms(float elapsedTicks) {
        // Two sine waves a quarter cycle apart drive the pose. At 0 ticks, wave is 0 and crossWave
        // is 1, so the left pitch is -38 and the left yaw is 5.5.
        float cycle = elapsedTicks * (Mth.TWO_PI / ARM_CYCLE_TICKS);
        float wave = Mth.sin(cycle);
        float crossWave = Mth.sin(cycle + Mth.HALF_PI);

        float leftPitch = -38.0F - wave * 5.0F;
        float leftYaw = 8.0F - crossWave * 2.5F;
        float leftRoll = -4.0F + wave * 1.5F;
        float rightPitch = -43.0F + wave * 6.0F;
        float rightYaw = -8.0F + crossWave * 2.5F;
        float rightRoll = 4.0F - wave * 1.5F;
        return new ArmPose(leftPitch, leftYaw, leftRoll, rightPitch, rightYaw, rightRoll);
    }

    public record ArmPose(float leftPitch, float leftYaw, float leftRoll,
                          float rightPitch, float rightYaw, float rightRoll) {
    }
}
