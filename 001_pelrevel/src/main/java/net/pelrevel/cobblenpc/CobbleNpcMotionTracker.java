/*
 * Tracks horizontal movement from X/Z positions sampled once per tick. A sample farther than 0.01
 * from the previous one marks movement, which stays reported for two more ticks.
 */
package net.pelrevel.cobblenpc;

public final class CobbleNpcMotionTracker {
    static final double MOVEMENT_EPSILON_SQUARED = 0.0001;
    static final int MOVEMENT_GRACE_TICKS = 2;

    private int lastSampleTick = Integer.MIN_VALUE;
    private int movingThroughTick = Integer.MIN_VALUE;
    private double lastX;
    private double lastZ;

    public void reset(int tick, double x, double z) {
        lastSampleTick = tick;
        movingThroughTick = Integer.MIN_VALUE;
        lastX = x;
        lastZ = z;
    }

    public void sample(int tick, double x, double z) {
        // The first sample, or a tick earlier than the last one, restarts the baseline and reports
        // no movement.
        if (lastSampleTick == Integer.MIN_VALUE || tick < lastSampleTick) {
            reset(tick, x, z);
            return;
        }
        // Repeat samples in one tick keep the first baseline.
        if (tick == lastSampleTick) {
            return;
        }
        double deltaX = x - lastX;
        double deltaZ = z - lastZ;
        if (deltaX * deltaX + deltaZ * deltaZ > MOVEMENT_EPSILON_SQUARED) {
            // Moving at tick 10 keeps isMoving true through tick 12.
            movingThroughTick = tick + MOVEMENT_GRACE_TICKS;
        }
        lastSampleTick = tick;
        lastX = x;
        lastZ = z;
    }

    public boolean isMoving(int tick) {
        return lastSampleTick != Integer.MIN_VALUE && tick <= movingThroughTick;
    }
}
