/*
 * Pure per-tick arithmetic for a bike. step turns clamped rider input into a new speed, steering
 * angle and yaw change. hopVelocity sizes a jump against GRAVITY, and travelFraction measures how
 * much of the intended move actually happened. Nothing is stored between calls; the caller passes
 * back the previous speed and steering angle.
 */
package net.pelrevel.cobblenpc.bike;

/** Drive model for bike speed and steering. */
final class CobblebikeDrive {
    static final double GRAVITY = 0.08D;
    private static final float MAX_STEERING = 24f;
    private static final float STEERING_RATE = 7f;
    private static final float DISMOUNT_DRAG = 0.07f;

    private CobblebikeDrive() {
    }

    record Step(float speed, float steering, float yawChange, boolean pedaling, boolean braking) {
    }

    /** Initial vertical velocity that reaches at least the requested height under {@link #GRAVITY}. */
    static double hopVelocity(float requestedHeight) {
        if (requestedHeight <= 0f) return 0D;
        // ticks is the smallest n with n(n+1)/2 >= h/GRAVITY. The returned velocity makes n*v -
        // GRAVITY*n(n-1)/2 equal h. For h=1, 8h/g=100, so n=5 and v=0.2+0.16=0.36.
        int ticks = (int) Math.ceil((Math.sqrt(1D + 8D * requestedHeight / GRAVITY) - 1D) / 2D);
        return (double) requestedHeight / ticks + GRAVITY * (ticks - 1) / 2D;
    }

    static Step step(float speed, float steerAngle, float forward, float steer,
                     boolean hasOperator, boolean onGround, float wheelBase, CobblebikeSettings.Drive drive) {
        float pedal = hasOperator ? clampInput(forward) : 0f;
        float steering = hasOperator ? clampInput(steer) : 0f;
        float nextSteeringAngle = approach(steerAngle, steering * MAX_STEERING, STEERING_RATE);
        if (!onGround) return new Step(speed, nextSteeringAngle, 0f, false, false);
        if (!hasOperator) {
            return new Step(approach(speed, 0f, DISMOUNT_DRAG), nextSteeringAngle, 0f, false, false);
        }

        // A pedal opposing the sign of the current speed brakes instead of accelerating. Braking
        // scales with |pedal| and coasting ignores it. Acceleration approaches pedal*top/20; for
        // example, full pedal with forward() 8 targets 0.4.
        boolean braking = pedal * speed < 0f;
        if (braking) speed = approach(speed, 0f, drive.brake() * Math.abs(pedal) / 400f);
        else if (pedal == 0f) speed = approach(speed, 0f, drive.coast() / 400f);
        else {
            float top = pedal < 0f ? drive.reverse() : drive.forward();
            float target = pedal * top / 20f;
            speed = approach(speed, target, drive.acceleration() / 400f);
        }

        // With 24 degrees of steering, speed 0.4 and wheelBase 1, atan(0.445*0.4) is about 10.1
        // degrees, applied as a yaw change of -10.1.
        double angle = Math.atan(Math.tan(Math.toRadians(nextSteeringAngle)) * speed / wheelBase);
        float yawDelta = -(float) Math.toDegrees(angle);
        return new Step(speed, nextSteeringAngle, yawDelta, pedal != 0f && !braking && speed != 0f, braking);
    }

    /** Fraction of the expected travel that was actually moved along the heading. */
    static float travelFraction(float speed, double yawRadians, double dx, double dz) {
        if (Math.abs(speed) < 0.00001f) return 0f;
        double dot = -Math.sin(yawRadians) * dx + Math.cos(yawRadians) * dz;
        return (float) Math.clamp(dot / speed, 0D, 1D);
    }

    private static float approach(float value, float target, float amount) {
        return Math.abs(target - value) <= amount ? target : value + Math.copySign(amount, target - value);
    }

    private static float clampInput(float value) {
        return Float.isFinite(value) ? Math.clamp(value, -1f, 1f) : 0f;
    }
}
