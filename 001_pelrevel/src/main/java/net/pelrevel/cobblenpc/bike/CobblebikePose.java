package net.pelrevel.cobblenpc.bike;

import net.minecraft.util.Mth;

/**
 * Rider limb poses for bikes: arms aimed at the grips, legs aimed at pedals or footpegs.
 */
public final class CobblebikePose {
    /**
     * 0.31 radians is about 17.8 degrees.
     */
    public static final float LEAN = 0.31F; // radians, forward pedaling lean
    /**
     * Pivot shift from leaning a 12-unit torso: about 0.57 up and 3.66 back.
     */
    public static final float TORSO_Y = 12F * (1F - (float) Math.cos(LEAN));
    public static final float TORSO_Z = -12F * (float) Math.sin(LEAN);

    /**
     * The shoulder sits 2 units along the leaned torso.
     */
    private static final float SHOULDER_Z = TORSO_Z + 2F * (float) Math.sin(LEAN);
    private static final float SHOULDER_Y = TORSO_Y + 2F * (float) Math.cos(LEAN);

    private CobblebikePose() {}

    /** A limb as model transforms: root position, pitch, roll and length scale. */
    public record Limb(float x, float y, float z, float pitch, float roll, float lengthScale) {}

    /** Arm aimed at the handlebar grip for the given steering. */
    public static Limb arm(CobblebikeStyle style, boolean right, boolean slim,
            float steering, float scale) {
        return arm(style, right, slim, style.grip(right, steering), scale);
    }

    /** Arm aimed at a given palm position. */
    public static Limb arm(CobblebikeStyle style, boolean right, boolean slim,
            CobblebikeStyle.Point target, float scale) {
        // Slim arms root 0.5 further along the lean and are 8.5 long instead of 9.
        float shoulderY = slim ? SHOULDER_Y + 0.5F * (float) Math.cos(LEAN) : SHOULDER_Y;
        float shoulderZ = slim ? SHOULDER_Z + 0.5F * (float) Math.sin(LEAN) : SHOULDER_Z;
        return aim(style, right ? -5F : 5F, shoulderY, shoulderZ,
            target, slim ? 8.5F : 9F, scale);
    }

    /** First-person arm aimed at the handlebar grip for the given steering. */
    public static Limb firstPersonArm(CobblebikeStyle style, boolean right, boolean slim,
            float steering, float scale) {
        return firstPersonArm(style, right, slim, style.grip(right, steering), scale);
    }

    /** First-person arm aimed at a given palm position. */
    public static Limb firstPersonArm(CobblebikeStyle style, boolean right, boolean slim,
            CobblebikeStyle.Point target, float scale) {
        // Offsets are divided by the model scale so the shoulder stays at a fixed on-screen spot.
        float creatureScale = 0.9375F * scale;
        float side = right ? -1F : 1F;
        return aim(style, side * 6.8F / creatureScale, 12F + 2.65F / creatureScale, -4.25F / creatureScale,
            target, slim ? 8.5F : 9F, scale);
    }

    /** Leg aimed at its pedal for the given crank angle. */
    public static Limb leg(boolean right, float crank, float scale) {
        int side = right ? -1 : 1;
        double rotation = Math.toRadians(crank);
        // The right side negates the offset, keeping the two pedals 180 degrees apart.
        float pedalY = 1.73F * side;
        float pedalZ = 1.38F * side;
        var pedal = new CobblebikeStyle.Point(2.98F * side,
            6.15F + (float) (pedalY * Math.cos(rotation) - pedalZ * Math.sin(rotation)) + 0.32F,
            -1F + (float) (pedalY * Math.sin(rotation) + pedalZ * Math.cos(rotation)));
        // Bicycle legs always use the NORMAL seat position.
        return aim(CobblebikeStyle.NORMAL, side * 1.9F, 12F, 0F, pedal, 11.6F, scale);
    }

    /** Bicycles aim the leg at the pedal; other styles rest the foot on a fixed peg. */
    public static Limb leg(CobblebikeStyle style, boolean right, float crank, float scale) {
        if (style.type() == CobblebikeStyle.Type.BICYCLE) return leg(right, crank, scale);
        int side = right ? -1 : 1;
        // KROOKODILE has its own footpeg; every other non-bicycle style shares one.
        var foot = style == CobblebikeStyle.KROOKODILE
            ? new CobblebikeStyle.Point(5.2F * side, 5.44F, -4.924F)
            : new CobblebikeStyle.Point(4.52F * side, 6.8F, -1.65F);
        return aim(style, side * 1.9F, 12F, 0F, foot, 11.6F, scale);
    }

    private static Limb aim(CobblebikeStyle style, float x, float y, float z,
            CobblebikeStyle.Point target, float length, float scale) {
        float creatureScale = 0.9375F * scale;
        // Target converted to model units relative to the limb root.
        float localX = target.x() / creatureScale - x;
        float localY = (style.seatY() - target.y()) / creatureScale + 12F - y;
        float localZ = (style.seatZ() - target.z()) / creatureScale - z;
        // Pitch comes from the forward component and roll from the sideways one.
        float pitch = (float) Math.atan2(localZ, Math.hypot(localX, localY));
        float roll = (float) Math.atan2(-localX, localY);
        if (localY < 0F) {
            // Flip when the target lies above the limb root.
            pitch = Math.copySign(Mth.PI, pitch) - pitch;
            roll = (float) Math.atan2(localX, -localY);
        }
        // The ratio of distance to limb length: a target 11.6 from the hip gives a leg scale of 1.
        float lengthScale =
            (float) Math.sqrt(localX * localX + localY * localY + localZ * localZ) / length;
        return new Limb(x, y, z, pitch, roll, lengthScale);
    }
}
