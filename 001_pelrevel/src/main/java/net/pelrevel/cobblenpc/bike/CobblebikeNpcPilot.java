/*
 * Steers a bike through a queue of waypoints by turning its position, yaw and speed into one
 * pedal, turn and finished input on each call to step. A call either brakes to a halt once
 * stopping is set, moves past a reached waypoint, runs a timed reverse to escape a stall, or picks
 * a target speed. That speed is lowered for large heading errors, for the distance left and for
 * the corner at the next waypoint. The queue, best distance and the stall and reverse counters
 * persist between calls and are reset whenever a waypoint is passed.
 */
package net.pelrevel.cobblenpc.bike;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

final class CobblebikeNpcPilot {
    static final int MAX_POINTS = 16;
    static final double MAX_LEG = 128.0;

    private static final double ARRIVAL = 0.85;
    private static final double HEIGHT_TOLERANCE = 0.85;
    private static final int STALLED_TICKS = 36;
    private static final int REVERSE_TICKS = 22;
    private static final Input DONE = new Input(0.0F, 0.0F, true);

    private final ArrayDeque<Point> waypoints;
    /**
     * Closest 3D distance reached so far to the front waypoint; it must shrink by more than 0.025
     * to count as progress.
     */
    private double bestDistance = Double.POSITIVE_INFINITY;
    private int stalled;
    private int reverseTicks;
    /**
     * Set once a reverse recovery has been used on the current waypoint; a second stall then ends
     * the ride.
     */
    private boolean recovered;
    private boolean stopping;

    CobblebikeNpcPilot(List<Point> initial) {
        waypoints = new ArrayDeque<>(initial);
    }

    /**
     * Accepts only while not stopping, with fewer than 16 points queued, and with the new leg at
     * most 128 blocks long, measured from the last queued point or from current when the queue is
     * empty.
     */
    boolean append(Point current, Point point) {
        Point previous = waypoints.peekLast();
        if (stopping || waypoints.size() >= MAX_POINTS || !validLeg(previous == null ? current : previous, point)) return false;
        waypoints.addLast(point);
        return true;
    }

    static boolean validLeg(Point previous, Point point) {
        return previous.distance(point) <= MAX_LEG;
    }

    void stop() {
        stopping = true;
    }

    Point target() {
        return waypoints.peekFirst();
    }

    /**
     * Reaching the last waypoint sets stopping instead of removing it, so the queue never empties
     * here. While stopping, pedal opposes the sign of speed until |speed| < 0.001, then DONE is
     * returned.
     */
    Input step(Point position, float yaw, float speed, CobblebikeSettings.Drive drive) {
        if (stopping) return Math.abs(speed) < 0.001F
                ? DONE
                : new Input(-Math.signum(speed), 0.0F, false);

        Point waypoint = waypoints.getFirst();
        double horizontal = Math.hypot(waypoint.x - position.x, waypoint.z - position.z);
        boolean level = Math.abs(waypoint.y - position.y) <= HEIGHT_TOLERANCE;
        if (level && horizontal <= ARRIVAL) {
            if (waypoints.size() == 1) {
                stop();
                return step(position, yaw, speed, drive);
            }
            waypoints.removeFirst();
            stalled = 0;
            reverseTicks = 0;
            recovered = false;
            bestDistance = Double.POSITIVE_INFINITY;
            return step(position, yaw, speed, drive);
        }

        float bearing = position.headingTo(waypoint);
        float error = wrap(bearing - yaw);
        if (reverseTicks > 0) {
            reverseTicks--;
            return new Input(-0.65F, Math.copySign(1.0F, error), false);
        }

        double distance = Math.hypot(horizontal, waypoint.y - position.y);
        if (distance < bestDistance - 0.025) {
            bestDistance = distance;
            stalled = 0;
        } else if (++stalled >= STALLED_TICKS) {
            if (recovered) {
                stop();
                return step(position, yaw, speed, drive);
            }
            recovered = true;
            reverseTicks = REVERSE_TICKS;
            stalled = 0;
            bestDistance = Double.POSITIVE_INFINITY;
        }

        if (speed < -0.001F) return new Input(1.0F, 0.0F, false);
        float desired = drive.forward() / 20.0F;
        // For example, an error of 77 degrees gives 0.5. braking is the distance beyond the
        // arrival radius minus one tick of travel, and the local stopping value, sqrt(corner² +
        // 2·a·d), is the fastest speed that can still slow to the corner speed over that distance.
        // It has a floor of min(desired, 0.025), so the bike still creeps forward near a waypoint.
        double turnFactor = Math.clamp(1.0 - Math.abs(error) / 154.0, 0.28, 1.0);
        double braking = Math.max(0.0, horizontal - ARRIVAL - Math.max(0.0F, speed));
        float deceleration = drive.brake() / 400.0F;
        double corner = waypointExitSpeed(position, waypoint, desired, deceleration);
        double stopping = Math.sqrt(corner * corner + 2.0 * deceleration * braking);
        float target = (float) Math.min(desired * turnFactor, Math.max(Math.min(desired, 0.025), stopping));
        // For example, an error of 16 degrees steers -0.5; errors of 32 degrees or more saturate.
        float steering = (float) Math.clamp(-error / 32.0, -1.0, 1.0);

        // Brakes fully only when more than one tick's deceleration above target; otherwise pedal
        // is target as a fraction of desired.
        if (speed > target + drive.brake() / 400.0F) return new Input(-1.0F, steering, false);
        return new Input(target / desired, steering, false);
    }

    private double waypointExitSpeed(
            Point position,
            Point waypoint,
            float maximum,
            double deceleration
    ) {
        if (waypoints.size() < 2 || Math.abs(position.y - waypoint.y) > HEIGHT_TOLERANCE) return 0.0;
        Iterator<Point> iterator = waypoints.iterator();
        iterator.next();
        Point exit = iterator.next();
        if (Math.abs(exit.y - waypoint.y) > HEIGHT_TOLERANCE) return 0.0;

        double incoming = waypoint.headingTo(exit);
        double approach = position.headingTo(waypoint);
        // Angle between the approach heading and the next leg. Angles of 50 degrees or more force
        // a stop at the waypoint; at 45 degrees the cap is about 0.71 of maximum.
        double angle = Math.abs(wrap((float) (incoming - approach)));
        if (angle >= 50.0) return 0.0;

        // Speed allowed when passing the waypoint: lower for sharper turns and limited so the bike
        // can still brake before reaching the following waypoint.
        double exitDistance = Math.max(0.0, waypoint.distance(exit) - 1.7);
        return Math.min(
                maximum * Math.cos(Math.toRadians(angle)),
                Math.sqrt(2.0 * deceleration * exitDistance)
        );
    }

    /**
     * Maps into [-180, 180): 270 becomes -90, -200 becomes 160, and 180 becomes -180.
     */
    private static float wrap(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) return wrapped - 360.0F;
        return wrapped < -180.0F ? wrapped + 360.0F : wrapped;
    }

    record Point(double x, double y, double z) {
        double distance(Point other) {
            return Math.hypot(Math.hypot(x - other.x, z - other.z), y - other.y);
        }

        /**
         * Heading in degrees from this point to other, where 0 points toward +z and 90 toward -x.
         */
        float headingTo(Point other) {
            return (float) Math.toDegrees(Math.atan2(x - other.x, other.z - z));
        }
    }

    record Input(float pedal, float turn, boolean finished) {}
}
