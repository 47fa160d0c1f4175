/*
 * Computes, for one moment of the mount or retrieve animation, where the phone sits, its yaw,
 * scale and lid angle, and where the driver's palm goes. frame chooses the segment from the phase
 * and the elapsed ticks: docked rest, lid closing, reaching, or carrying. Those segments are built
 * with the private carry and reach helpers. Blends use a smoothstep ease, and moves along a path
 * rise in a small arc. Palm is null whenever the hand is not attached to the phone.
 */
package net.pelrevel.cobblenpc.bike;

/**
 * Phone position, lid angle and palm placement while the phone is mounted on or retrieved from a bike.
 */
public final class CobblebikePhonePose {
    /**
     * Phase codes for frame; any value other than RETRIEVE or a MOUNT code gives the docked pose.
     */
    public static final int IDLE = 0;
    public static final int MOUNT_MAIN_HAND = 1;
    public static final int MOUNT_OFF_HAND = 2;
    public static final int RETRIEVE = 3;


    private static final int CARRY_TICKS = 8;
    private static final int REACH_TICKS = 5;
    public static final int LID_TICKS = 7;
    /**
     * Lid angle in degrees when fully open; frame scales it by the eased lidProgress.
     */
    private static final float OPEN_LID = -127F;
    private static final float HELD_SCALE = 4.2F;
    // Carry the phone to the dock, then move the hand back to the grip.
    public static final int MOUNT_TICKS = CARRY_TICKS + REACH_TICKS;

    // Close the lid, reach for the dock, then carry the phone to the hand.
    public static final int RETRIEVE_TICKS = LID_TICKS + REACH_TICKS + CARRY_TICKS;

    public record Frame(CobblebikeStyle.Point phone, float yaw, float scale, float lid,
        CobblebikeStyle.Point palm) {}

    public static Frame docked(CobblebikeStyle style, float steering) {
        // BIKE styles keep the phone's yaw fixed; other styles turn it with the steering.
        float yaw = style.type() == CobblebikeStyle.Type.BIKE ? 0F : steering;
        return new Frame(style.steer(style.phoneMount(), yaw), 180F + yaw, 3.4F, 0F, null);
    }

    public static Frame frame(CobblebikeStyle style, float steering, int phase,
            float ticks, boolean driverRight, boolean held, float lidProgress) {
        var palm = style.grip(driverRight, steering);
        var dock = docked(style, steering);
        var home = dock.phone();
        float driverSide = driverRight ? -1F : 1F;
        // The held position is mirrored to the driver's side: x is -6.3 when driverRight and 6.3
        // otherwise.
        var held_pos = new CobblebikeStyle.Point(
            6.3F * driverSide, palm.y() + 2.6F, style.phoneMount().z() - 5.4F);
        float heldYaw = 180F + 14F * driverSide;

        float homeYaw = dock.yaw();
        float homeScale = dock.scale();
        float open = OPEN_LID * ease(lidProgress);

        // While the phone is held, this pose wins over any phase.
        if (held) {
            return new Frame(held_pos, heldYaw, HELD_SCALE, 0F, palm(held_pos, heldYaw, HELD_SCALE, driverRight));
        }
        if (phase == RETRIEVE) {
            // The lid closes on the docked phone before the hand reaches for it.
            if (ticks < LID_TICKS) {
                // The lid goes from open to 0 over ticks 0–7; with lidProgress 1 at tick 3.5, ease
                // gives 0.5, so the lid is at -63.5.
                return new Frame(home, homeYaw, homeScale, open * (1F - ease(ticks / LID_TICKS)), null);
            }
            if (ticks < LID_TICKS + REACH_TICKS) {
                // Over ticks 7–12 the palm moves from the grip to its place on the docked phone.
                return new Frame(home, homeYaw, homeScale, 0F,
                    reach(palm, palm(home, homeYaw, homeScale, driverRight), (ticks - LID_TICKS) / REACH_TICKS));
            }
            // Past tick 12 the phone is carried to the held pose. ease clamps time, so ticks after
            // 20 stay at the held pose.
            return carry(
                home, homeYaw, homeScale,
                held_pos, heldYaw, HELD_SCALE,
                (ticks - LID_TICKS - REACH_TICKS) / CARRY_TICKS, driverRight);
        }
        if (phase == MOUNT_MAIN_HAND || phase == MOUNT_OFF_HAND) {
            // The phone is carried to the dock, then the hand returns to the grip.
            if (ticks < CARRY_TICKS) {
                return carry(held_pos, heldYaw, HELD_SCALE,
                    home, homeYaw, homeScale, ticks / CARRY_TICKS, driverRight);
            }
            // After tick 8 the phone is docked and the palm eases back to the grip, clamped after
            // tick 13.
            return new Frame(home, homeYaw, homeScale, 0F,
                reach(palm(home, homeYaw, homeScale, driverRight), palm, (ticks - CARRY_TICKS) / REACH_TICKS));
        }
        // Idle: the phone is docked with the lid opened by the eased lidProgress, and no palm.
        return new Frame(home, homeYaw, homeScale, open, null);
    }

    private static Frame carry(CobblebikeStyle.Point a, float ya, float sa,
            CobblebikeStyle.Point b, float yb, float sb, float time, boolean driverRight) {
        float factor = ease(time);
        // reach applies the same eased factor and adds the arc, so the position and the yaw and
        // scale blends stay in step.
        var phone = reach(a, b, time);
        float yaw = lerp(ya, yb, factor);
        float scale = lerp(sa, sb, factor);
        return new Frame(phone, yaw, scale, 0F, palm(phone, yaw, scale, driverRight));
    }

    private static CobblebikeStyle.Point reach(CobblebikeStyle.Point a,
            CobblebikeStyle.Point b, float time) {
        float factor = ease(time);
        return new CobblebikeStyle.Point(
            lerp(a.x(), b.x(), factor),
            lerp(a.y(), b.y(), factor) + 5.2F * factor * (1F - factor),
            lerp(a.z(), b.z(), factor));
    }

    private static CobblebikeStyle.Point palm(CobblebikeStyle.Point phone, float yaw,
            float scale, boolean driverRight) {
        // Converts the 1/16-unit offsets using the phone's scale. A sideways offset of 7.5 and a
        // 5.5 offset are rotated by yaw about the vertical axis, and the palm sits 0.3 higher than
        // the phone.
        float pixels = scale * 0.0625F;
        float side = driverRight ? 7.5F * pixels : -7.5F * pixels;
        float below = 5.5F * pixels;
        double radians = Math.toRadians(yaw);
        return new CobblebikeStyle.Point(
            phone.x() + (float) (side * Math.cos(radians) + below * Math.sin(radians)),
            phone.y() + 0.3F,
            phone.z() + (float) (below * Math.cos(radians) - side * Math.sin(radians)));
    }

    private static float ease(float time) {
        float x = Math.clamp(time, 0F, 1F);
        // Smoothstep on the clamped time, e.g. ease(0.25) = 0.0625 × 2.5 = 0.15625.
        return x * x * (3F - 2F * x);
    }

    private static float lerp(float a, float b, float time) {
        return a + (b - a) * time;
    }

    private CobblebikePhonePose() {}
}
