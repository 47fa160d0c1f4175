/*
 * Converts between entity yaw and a stored bearing in 0 to 359 degrees, offset by half a turn.
 */
package net.pelrevel.cobblenpc.bike;

/** Bearing semantics for Cobblebike's yaw. */
public final class CobblebikeDirection {
    /** Sentinel for an unset bearing. */
    public static final int UNSPECIFIED = -1;
    /** Degrees per turning step. */
    public static final int TURN_STEP = 45;

    private static final int FULL_TURN = 360;

    public static boolean valid(int value) {
        return value >= 0 && value < FULL_TURN;
    }

    public static int fromYaw(float yaw) {
        // Example: yaw -450 gives -90 after %, and adding 180 gives 90. toYaw(90) returns -90,
        // which is the same heading.
        return wrap(Math.round(yaw % FULL_TURN + FULL_TURN / 2f));
    }

    public static float toYaw(int value) {
        return value - FULL_TURN / 2f;
    }

    public static int wrap(int value) {
        return Math.floorMod(value, FULL_TURN);
    }

    private CobblebikeDirection() {
    }
}
